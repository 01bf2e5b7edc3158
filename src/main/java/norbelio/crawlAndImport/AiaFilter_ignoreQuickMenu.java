package norbelio.crawlAndImport;

/**
 * A common problem in a web site is large vertical lists of links to other pages in the site.
 * For example, it may take the form of the following HTML:
 * <pre>
 *   <select name="menu1" onFocus="MM_preloadImages('/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/2.00_integration/logo/spending_apply_online.png','/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/2.00_integration/logo/health_funding_apply_online.png','/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/2.00_integration/logo/research_current_apply_online.png','/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/2.00_integration/logo/research_archived_apply_online.png')" onChange="MM_jumpMenu('parent',this,0)">
 *   <option selected>Select a program ...</option>
 *     <option value="funding/health/index.asp">Health System and Research</option>
 *     <option value="funding/health/7107937/index.asp">    - Moving research into practice</option>
 *     <option value="funding/health/7152937/index.asp">    - Relationships with NSW Health</option>
 *     <option value="funding/health/index.asp#95322">    - Research infrastructure and institutes</option>
 *     <option value="funding/health/index.asp#95323">    - Drug and alcohol research</option>
 *     <option value="funding/health/index.asp#95324">    - Health workforce research</option>
 *     <option value="funding/health/index.asp#95325">    - Medical (biomedical and clinical) research</option>
 *     <option value="funding/health/index.asp#95326">    - other programs</option>
 *     <option value="funding/spending/index.asp">Medical Education</option>
 *     <option value="funding/spending/2.3/index.asp">    - Translational research in medical education</option>
 *     <option value="funding/spending/2.4.1.1/index.asp">    - Medical school and postgrad training</option>
 *     <option value="funding/spending/2.4.1.1/index.asp#59008">    - Education for evolving health demands</option>
 *     <option value="funding/spending/2.4.1.1/index.asp#59009">    - Medical student support services</option>
 *     <option value="funding/spending/2.4.1.1/index.asp#59010">    - Teaching practice expansion</option>
 *     <option value="funding/spending/2.4.1.2/index.asp">    - Specialist medical education and training</option>
 *     <option value="funding/spending/2.4.1.3/index.asp">    - Rural Doctors Network</option>
 *     <option value="funding/spending/2.4.2/index.asp">Rural health support</option>
 *     <option value="funding/spending/2.4.2.1/index.asp">    - Rural Health Education Foundations</option>
 *     <option value="funding/spending/2.4.2.2/index.asp">    - Rural Training to shape workforce</option>
 *     <option value="funding/spending/2.4.2.3/index.asp">    - Rural Procurement Centre</option>
 *     <option value="funding/spending/2.4.2.4/index.asp">    - Education to shape future workforce</option>
 *     <option value="funding/spending/2.4.2.5/index.asp">    - Rural and Regional Centre of Excellence</option>
 *     <option value="funding/spending/2.4.3/index.asp">Indigenous health education</option>
 *     <option value="funding/health/7107937/index.asp">    - Bland Program for Indigenous Health</option>
 *     <option value="funding/health/7152937/index.asp">    - Establishing Indigenous Medical Schools</option>
 *     <option value="funding/spending/2.2.1/index.asp">    - Women in clinical academic careers fund</option>
 *     <option value="funding/health/index.asp#93123">    - other programs</option>
 *     <option value="funding/spending/2.4.4/index.asp">Regional Academic and Regional Training Centres</option>
 *     <option value="funding/spending/2.4.5/index.asp">Physician Services 2000</option>
 *     <option value="funding/spending/2.4.7/index.asp">Other health services</option>
 *     <option value="funding/spending/2.4.7.1/index.asp">    - Honours and awards</option>
 *     <option value="funding/spending/2.4.7.2/index.asp">    - Health-related research</option>
 *     <option value="funding/spending/2.4.7.3/index.asp">    - Bushfire Medic Scholarships</option>
 *     <option value="funding/spending/2.4.7.4/index.asp">    - older programs no longer running</option>
 *     <option value="funding/programs/index.asp">External sources</option>
 *     <option value="funding/programs/index.asp#Australian Government">    - Australian Government</option>
 *     <option value="funding/programs/index.asp#research_org">    - Research organisations</option>
 *     <option value="funding/programs/index.asp#educ_tru">    - Education trusts</option>
 *     <option value="funding/programs/index.asp#ass_med_res">    - Medical research assistance</option>
 *     <option value="funding/programs/index.asp#Disease-specific charities">    - Disease-specific charities</option>
 *     <option value="funding/programs/index.asp#health_bod">    - Post-graduate health bodies</option>
 *     </select>
 * </pre>
 * It can't be split up, so we need to generate a single html node, with a single
 * contained WBD widget.
 * <p>
 * In this case, we need to specify that the select input does not contain any children,
 * which will result in it being treated as one unit (It is then up to the user to ensure
 * the select following the name="menu1" gets it's MM_jumpMenu() javascript operating).
 * </p><p>
 * We check both the 'name' and 'onChange' attributes, and mark the node as ignored.
 * We could just use one or the other, but we'd like to be certain it's referencing the option list we expect.
 * </p>
 */

public class AiaFilter_ignoreQuickMenu extends Filter
{
	/**
	 * Only select elements are passed to checkNode, which is why the cast to ElementNode below
	 * holds.
	 */
	public AiaFilter_ignoreQuickMenu()
	{
		super.setCheckElements("select");
	}

	/**
	 * Both conditions must hold before the node is ignored, which keeps other select lists on the
	 * page split into children as usual.
	 */
	@Override
	public void checkNode(PageProcessor pageProcessor, Page page, Node node)
	{
		// getAttributeNotNull lets the equals and startsWith calls run without null checks when an
		// attribute is absent.
		ElementNode elNode = (ElementNode)node;
		
		// If not a "menu" pulldown, leave  it alone.
		String name = elNode.getAttributeNotNull("name");
		// The name match is exact and case-sensitive, so a select named "Menu1" or "menu2" is left
		// as it is.
		if (!name.equals("menu1"))
			return;
		
		// If onChange="MM_jumpMenu('MOVME',this,0)" it's OK.
		String onChange = elNode.getAttributeNotNull("onChange");
		// Only the prefix is checked, so any arguments to MM_jumpMenu pass; a select with name
		// menu1 but another onChange is kept as normal nodes with its options.
		if (onChange.startsWith("MM_jumpMenu("))
			elNode.setIgnoreNode(true);
	}
}
