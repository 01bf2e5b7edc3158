/*
 * Site-specific crawl configuration for a bilingual English/Chinese website, built on
 * StdPageProcessor. It seeds the crawler with a fixed two-language navigation tree and registers
 * lists of images to drop or substitute and links to ignore. It maps each page's relative URL to a
 * widget library, widget name, widget directory and code-generation template. A Chinese page is
 * recognised by an "_c" suffix on its top directory: that suffix picks the -chi library suffix and
 * the Chinese template, and it is stripped from library names. main builds the processor from a
 * page limit and the crawl.domain property, then runs the base class's load-and-generate step.
 */
package norbelio.crawlAndImport;

import java.io.File;

@SuppressWarnings("Duplicates")
public class Aiahk_PageProcessor extends StdPageProcessor {

    // Configuration options
    private static int ONLY_LOAD_X_PAGES = 9999999;          // 0=invalid, 1=root page only, 2=root + children etc
    /**
     * Read only in main: when true, showNavpoints runs after loading and generation finish.
     */
    private static final boolean SHOW_NAVPOINTS = true;
    private static final boolean SHOW_PAGES = false;
    private static final boolean SHOW_UNLOADED_PAGES = false;
    private static final boolean SHOW_IMAGES = false;                    // The images we discover and load
    private static final boolean SHOW_IMAGE_HTML = false;                 // The images actually rendered in HTML

    // Directories where things are saved.
    //ZZZ Need to get these from the configuration (and create the directories)
    public static final String LIBRARY_DIR = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries";
    /**
     * Returned unchanged by getNavpointDir, whatever page is being handled.
     */
    public static final String NAVPOINT_DIR = "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/navpoints";
    /**
     * Serves both as the navpoint hierarchy name and as the prefix of every widget library name
     * built below, for example NAVPOINT_HIERARCHY + "-eng-daily".
     */
    public static final String NAVPOINT_HIERARCHY = "aiahk";



    /**
     * Both values go straight to the base class; main passes ONLY_LOAD_X_PAGES as the limit and
     * the crawl.domain property (or its default host) as the domain.
     */
    public Aiahk_PageProcessor(int maxPages, String domain) {
        super(maxPages, domain);
    }

    /**
     * Runs the inherited filters first, then the quick-menu filter, so the quick-menu filter works
     * on the hierarchy the base filters have already changed.
     */
    @Override
    public void runFilters(Page page, RootNode root) {
        super.runFilters(page, root);
        // A new filter instance is created for every page, so the filter carries no state from one
        // page to the next.
        AiaFilter_ignoreQuickMenu qm = new AiaFilter_ignoreQuickMenu();
        qm.filterHierarchy(this, page, root);
    }


    /**
     * Hands the page to the widget-import output processor. Any CaiException from generation or
     * finishing propagates to the caller unchanged.
     */
    @Override
    public void processPage(Page page, RootNode root) throws CaiException {
        OutputProcessor op = new OutputProcessor_wbdImport(this, page);
        // Children are generated from the page's root node first. finishUp must come after this,
        // because it completes the output that this call produced.
        op.generateChildren(root);
        op.finishUp(this);
    }

    /**
     * Every page uses the same libraries directory; the page argument is not consulted.
     */
    @Override
    public String getWidgetLibrariesDir(Page page) {
        return LIBRARY_DIR;
    }


    /**
     * Builds the library name from the top directory of the page's relative URL. For
     * "product_c/4_1sav.html", pos is 9 and "_c/" is found at 7, giving NAVPOINT_HIERARCHY +
     * "-chi-product_c"; the trailing "_c" is then removed, leaving NAVPOINT_HIERARCHY +
     * "-chi-product".
     */
    @Override
    public String getWidgetLibrary(Page page) {
        String relativeUrl = page.getUrl();
        int pos = relativeUrl.indexOf("/");
        // Only a "_c/" marker decides the language, and the test is strictly greater than 0. A
        // top-level page such as "default_c.html" contains no slash, so it takes the -eng suffix.
        String suffix = relativeUrl.indexOf("_c/") > 0 ? "-chi" : "-eng";

        String lib = NAVPOINT_HIERARCHY + suffix;
        // No slash means a file at the site root, such as "default.html". All such files share one
        // "-pages" library per language suffix.
        if (pos < 0) {
            // These library for the widgets on the top level pages
            lib = lib+ "-pages";
        } else {
            // This library is for a directory of pages
            lib = lib + "-"+ relativeUrl.substring(0, pos);
            // Removing the "_c" lets both languages use the same directory word. For example,
            // "eservices_c" and "eservices" become NAVPOINT_HIERARCHY + "-chi-eservices" and
            // NAVPOINT_HIERARCHY + "-eng-eservices", so the language appears only in the suffix.
            if (lib.endsWith("_c")) {
                lib = lib.substring(0, lib.length() - 2);
            }
        }
        return lib;
    }

    /**
     * Returns the page's file name without its last extension. getWbdWidgetDir repeats these
     * steps, so any change here must be made there as well, or directory and name will disagree.
     */
    @Override
    public String getWidgetName(Page page) {

        // Get a suitable widget name, which not always match the page name
        String relativeUrl = page.getUrl();
        int pos = relativeUrl.indexOf("/");
        String name;
        if (pos < 0) {
            name = relativeUrl;
        } else {
            // Everything after the first slash is kept, so a deeper path such as
            // "eservices/epos/x.html" yields "epos/x.html", and the inner slash stays in the name.
            name = relativeUrl.substring(pos + 1);
        }
        // lastIndexOf means only the final dot is cut. With a query string,
        // "daily/fund_mst.jsp?cat=BR_AC" becomes "fund_mst.jsp?cat=BR_AC" and then "fund_mst". The
        // Chinese counterpart gets the same name and is kept apart only by its -chi library.
        pos = name.lastIndexOf(".");
        // Testing pos > 0 rather than >= 0 leaves a name that starts with a dot unchanged. A name
        // with no dot is also returned as it is.
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * Chooses a code-generation config file by testing the relative URL's leading directory in a
     * fixed order. Every path returned lies under a subdirectory of LIBRARY_DIR. Each English
     * prefix ends in "/", so "career/" can never match "career_c/...", and the English and Chinese
     * tests do not overlap.
     */
    @Override
    public String getTemplate(Page page) {

        String url = page.getUrl();

        //ZZZ these should use the unique identifiers to avoid getting duplictae pages.

        if (url.indexOf("advisor_c") >= 0) {
            int abc = 123;
            int def = abc;
        }

        // Site specific
        if (url.startsWith("career/") || url.startsWith("recruitment/")) {
            // "recruitment/" pages are grouped with "career/" pages and share the career template.
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_career/conf.xml";
        }
        if (url.startsWith("career_c/") || url.startsWith("recruitment_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_career/conf.xml";
        }
        if (url.startsWith("foundation/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_community/conf.xml";
        }
        if (url.startsWith("foundation_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_community/conf.xml";
        }
        if (url.startsWith("contact/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_contact/conf.xml";
        }
        if (url.startsWith("contact_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_contact/conf.xml";
        }
        // The about and info sections share one template per language.
        if (url.startsWith("about/") || url.startsWith("info/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_about/conf.xml";
        }
        if (url.startsWith("about_c/") || url.startsWith("info_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_about/conf.xml";
        }
        if (url.startsWith("product/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_yourNeeds/conf.xml";
        }
        if (url.startsWith("product_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_yourNeeds/conf.xml";
        }
        // Four unrelated sections (advisor, eservices, vip, WealthFlexiProtector) all map to the
        // same customer-service template.
        if (url.startsWith("advisor/") || url.startsWith("eservices/") || url.startsWith("vip/") || url.startsWith("WealthFlexiProtector/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_custsvc/conf.xml";
        }
        if (url.startsWith("advisor_c/") || url.startsWith("eservices_c/") || url.startsWith("vip_c/") || url.startsWith("WealthFlexiProtector_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_custsvc/conf.xml";
        }
        // Both daily pages, the fund prices and the exchange rates, get the fund-prices template
        // because they share the "daily/" prefix.
        if (url.startsWith("daily/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_fundprices/conf.xml";
        }
        if (url.startsWith("daily_c/")) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_fundprices/conf.xml";
        }

        // Fallback for any prefix not listed above, chosen only by whether "_c/" appears anywhere.
        // "terms_c/index.html" gets the Chinese misc template. "default.html" and "default_c.html"
        // (no slash) both get the English misc template.
        if (url.indexOf("_c/") < 0) {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_eng_misc/conf.xml";
        } else {
            return "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries/aia-pages/codegen_chi_misc/conf.xml";
        }
    }

    /**
     * Receives the full URL rather than the relative one. Any URL whose final characters are
     * "2.html" is skipped, for example ".../page12.html". A URL ending in ".html?x=1" is not
     * matched, and "about/3_2GM.html" is kept because it ends in "GM.html".
     */
    @Override
    public boolean ignoreUrl(String fullUrl) {
        // Site specific

        if (fullUrl.endsWith("2.html"))
            return true;          // ignore "blahblah2.html" pages

        return false;
    }

    /**
     * Together with getNavpointHierarchyName, tells the base class where navpoints go and under
     * which hierarchy they are filed.
     */
    @Override
    public String getNavpointDir() {
        return NAVPOINT_DIR;
    }

    @Override
    public String getNavpointHierarchyName() {
        return NAVPOINT_HIERARCHY;
    }

    /**
     * Builds the navigation tree by hand instead of discovering it. Each definePageLink call takes
     * a parent page, a label, an empty second string and a relative URL, and returns the new Page.
     * That Page then becomes the parent for the next level down.
     */
    @Override
    public void setInitialPages(Crawler crawler, Page rootNavpointPage) {

        // Add top level pages
        Page english = crawler.definePageLink(rootNavpointPage, "English", "", "default.html");
        // The two language home pages hang directly off the root navpoint page; every other page
        // below descends from one of them.
        Page chinese = crawler.definePageLink(rootNavpointPage, "Chinese", "", "default_c.html");

        // Add second level pages
        Page english_About = crawler.definePageLink(english, "About Acme", "", "about/news.jsp");
        // The second-level English menu has 12 entries. Entries whose children are defined later
        // are kept in variables; the rest are leaves.
        Page english_Products = crawler.definePageLink(english, "Our Products", "", "product/index.html");
        // This entry points at the same relative URL as the products entry on the line above. It
        // is still a separate Page, and the life-event pages below attach to this one, not to
        // english_Products.
        Page english_Events = crawler.definePageLink(english, "Your Life Event Needs", "", "product/index.html");
        // The query string stays part of the relative URL, so getWidgetName and getTemplate see it
        // as well.
        crawler.definePageLink(english, "Fund Prices", "", "daily/fund_mst.jsp?cat=BR_AC");
        crawler.definePageLink(english, "Exchange Rates", "", "daily/6_1xrate.jsp");
        Page english_Financial = crawler.definePageLink(english, "Financial Planning", "", "advisor/index.html");
        Page english_E_Services = crawler.definePageLink(english, "eServices", "", "eservices/index.html");
        Page english_Approved_Laboratories = crawler.definePageLink(english, "Information Centre", "", "info/index.html");
        crawler.definePageLink(english, "Acme VIP Club", "", "vip/index.html");
        crawler.definePageLink(english, "Acme Foundation", "", "foundation/index.html");
        Page english_Career = crawler.definePageLink(english, "Career with Acme", "", "career/index.html");
        Page english_Contact_Us = crawler.definePageLink(english, "Contact Acme", "", "contact/index.html");

        // The Chinese menu mirrors the English one entry for entry. Each URL uses the "_c"
        // directory, which routes the page to the -chi library and the Chinese template.
        Page chinese_About = crawler.definePageLink(chinese, "Acme", "", "about_c/news.jsp");
        Page chinese_Products = crawler.definePageLink(chinese, "Acme產品", "", "product_c/index.html");
        // As in English, this entry shares "product_c/index.html" with the products entry and
        // becomes the parent of the Chinese life-event pages.
        Page chinese_Events = crawler.definePageLink(chinese, "人生大事財務需要", "", "product_c/index.html");
        crawler.definePageLink(chinese, "基金價格", "", "daily_c/fund_mst.jsp?cat=BR_AC");
        crawler.definePageLink(chinese, "兌換率", "", "daily_c/6_1xrate.jsp");
        Page chinese_Financial = crawler.definePageLink(chinese, "個人理財", "", "advisor_c/index.html");
        Page chinese_E_Services = crawler.definePageLink(chinese, "電子服務", "", "eservices_c/index.html");
        Page chinese_Approved_Laboratories = crawler.definePageLink(chinese, "資訊庫", "", "info_c/index.html");
        crawler.definePageLink(chinese, "Acme VIP Club", "", "vip_c/index.html");
        crawler.definePageLink(chinese, "Acme慈善基金", "", "foundation_c/index.html");
        Page chinese_Career = crawler.definePageLink(chinese, "Acme就業廣場", "", "career_c/index.html");
        Page chinese_Contact_Us = crawler.definePageLink(chinese, "與我們聯絡", "", "contact_c/index.html");

        // Links to /about/news.jsp
        crawler.definePageLink(english_About, "Acme Background", "", "about/3_1AIA.html");
        crawler.definePageLink(english_About, "Message from Chairman", "", "about/3_5ch.html");
        crawler.definePageLink(english_About, "Message from GM", "", "about/3_2GM.html");
        crawler.definePageLink(english_About, "Affiliated Companies", "", "about/3_4Aff.html");

        crawler.definePageLink(chinese_About, "Acme背景", "", "about_c/3_1AIA.html");
        crawler.definePageLink(chinese_About, "主席的話", "", "about_c/3_5ch.html");
        crawler.definePageLink(chinese_About, "總經理的話", "", "about_c/3_2GM.html");
        crawler.definePageLink(chinese_About, "Acme聯營機構", "", "about_c/3_4Aff.html");

        // Links to /product/index.html
        crawler.definePageLink(english_Products, "Savings", "", "product/4_1sav.html");
        crawler.definePageLink(english_Products, "Investment Linked", "", "product/4_2ili.html");
        crawler.definePageLink(english_Products, "Universal Life", "", "product/4_2b_ul.jsp");
        crawler.definePageLink(english_Products, "Medical", "", "product/4_3med.html");
        crawler.definePageLink(english_Products, "Critical Illness", "", "product/4_4cri.html");
        crawler.definePageLink(english_Products, "Female", "", "product/4_5female.html");
        crawler.definePageLink(english_Products, "Child Education", "", "product/4_6child.html");
        crawler.definePageLink(english_Products, "Senior", "", "product/4_7senior.html");
        crawler.definePageLink(english_Products, "Term", "", "product/4_8term.html");
        crawler.definePageLink(english_Products, "Mortgage", "", "product/4_9mor.html");
        crawler.definePageLink(english_Products, "Accident", "", "product/4_10acc.html");
        crawler.definePageLink(english_Products, "Home", "", "product/4_11hom.html");

        crawler.definePageLink(chinese_Products, "儲蓄人壽保險","", "product_c/4_1sav.html");
        crawler.definePageLink(chinese_Products, "投資連繫式壽險","", "product_c/4_2ili.html");
        crawler.definePageLink(chinese_Products, "萬用壽險","", "product_c/4_2b_ul.jsp");
        crawler.definePageLink(chinese_Products, "醫療保險","", "product_c/4_3med.html");
        crawler.definePageLink(chinese_Products, "危疾保險","", "product_c/4_4cri.html");
        crawler.definePageLink(chinese_Products, "女性保險","", "product_c/4_5female.html");
        crawler.definePageLink(chinese_Products, "兒童教育保險","", "product_c/4_6child.html");
        crawler.definePageLink(chinese_Products, "長者保險","", "product_c/4_7senior.html");
        crawler.definePageLink(chinese_Products, "定期人壽保險","", "product_c/4_8term.html");
        crawler.definePageLink(chinese_Products, "按揭壽險","", "product_c/4_9mor.html");
        crawler.definePageLink(chinese_Products, "意外保險","", "product_c/4_10acc.html");
        crawler.definePageLink(chinese_Products, "家居保險","", "product_c/4_11hom.html");


        // Life event links, also under /product/index.html
        //ZZZ These should be third-level navpoints
        crawler.definePageLink(english_Events, "Having a baby", "", "product/baby.html");
        crawler.definePageLink(english_Events, "Saving for Education", "", "product/sav_4_edu.html");
        crawler.definePageLink(english_Events, "Dreams come true", "", "product/dreams_true.html");
        crawler.definePageLink(english_Events, "Getting married", "", "product/get_married.html");
        crawler.definePageLink(english_Events, "Retiring leasurely", "", "product/retire_leisure.html");

        crawler.definePageLink(chinese_Events, "準備迎接新生命","", "product_c/baby.html");
        crawler.definePageLink(chinese_Events, "成立教育基金","", "product_c/sav_4_edu.html");
        crawler.definePageLink(chinese_Events, "要實現夢想","", "product_c/dreams_true.html");
        crawler.definePageLink(chinese_Events, "成家立室","", "product_c/get_married.html");
        crawler.definePageLink(chinese_Events, "想退休生活無憂","", "product_c/retire_leisure.html");


        // English links to /advisor/index.html
        crawler.definePageLink(english_Financial, "Financial Calculator", "", "advisor/7_1_0_edu.jsp");
        crawler.definePageLink(english_Financial, "Insurance Protection Analysis", "", "advisor/7_2_1needs.html");
        crawler.definePageLink(english_Financial, "Investment Profile Analysis", "", "advisor/7_2_2profile.jsp");
        crawler.definePageLink(english_Financial, "Premium Quotation", "", "advisor/7_3quick.jsp");

        crawler.definePageLink(chinese_Financial, "財務投資計算機", "","advisor_c/7_1_0_edu.jsp");
        crawler.definePageLink(chinese_Financial, "保障需要分析", "","advisor_c/7_2_1needs.html");
        crawler.definePageLink(chinese_Financial, "投資取向分析", "","advisor_c/7_2_2profile.jsp");
        crawler.definePageLink(chinese_Financial, "即時保費計算", "","advisor_c/7_3quick.jsp");

        // English links to /eservices/index.html
        crawler.definePageLink(english_E_Services, "Customer Corner", "", "eservices/epos.html");
        crawler.definePageLink(english_E_Services, "e-Newsletter", "", "eservices/eTalk.html");

        crawler.definePageLink(chinese_E_Services, "Acme客戶專頁", "", "eservices_c/epos.html");
        crawler.definePageLink(chinese_E_Services, "客戶通訊", "", "eservices_c/eTalk.html");

        // English links to /info/index.html
        crawler.definePageLink(english_Approved_Laboratories, "What's New", "", "info/6_5new.html");
        crawler.definePageLink(english_Approved_Laboratories, "Tertiary Education", "", "info/tertiary.jsp");
        crawler.definePageLink(english_Approved_Laboratories, "Payment Methods", "", "info/6_2pay.html");
        crawler.definePageLink(english_Approved_Laboratories, "Useful forms", "", "info/6_4forms.html");
        crawler.definePageLink(english_Approved_Laboratories, "Health Tips", "", "info/6_6tips.html");
        crawler.definePageLink(english_Approved_Laboratories, "FAQs", "", "info/6_7faq.html");
        crawler.definePageLink(english_Approved_Laboratories, "Useful Links", "", "info/6_9useful.html");
        crawler.definePageLink(english_Approved_Laboratories, "Glossary", "", "info/6_8glossary.html");

        crawler.definePageLink(chinese_Approved_Laboratories, "新消息","", "info_c/6_5new.html");
        crawler.definePageLink(chinese_Approved_Laboratories, "專上教育資料","", "info_c/tertiary.jsp");
        crawler.definePageLink(chinese_Approved_Laboratories, "付款方法","", "info_c/6_2pay.html");
        crawler.definePageLink(chinese_Approved_Laboratories, "下載常用表格","", "info_c/6_4forms.html");
        crawler.definePageLink(chinese_Approved_Laboratories, "健康貼士","", "info_c/6_6tips.html");
        crawler.definePageLink(chinese_Approved_Laboratories, "有問有答", "","info_c/6_7faq.html");
        crawler.definePageLink(chinese_Approved_Laboratories, "有用網址", "","info_c/6_9useful.html");
        crawler.definePageLink(chinese_Approved_Laboratories, "常用保險詞匯","", "info_c/6_8glossary.html");


        // English links to /Career/index.html
        crawler.definePageLink(english_Career, "Staff", "", "career/5_1staff.html");
        crawler.definePageLink(english_Career, "Acme Representative/Financial Planner", "", "recruitment/index.html");

        crawler.definePageLink(chinese_Career, "員工", "", "career_c/5_1staff.html");
        crawler.definePageLink(chinese_Career, "業務代表/財務策劃顧問", "", "recruitment_c/index.html");

        // English links to /contact/index.html
        crawler.definePageLink(english_Contact_Us, "Request for an Acme Representative", "", "contact/10_1req.jsp");
        crawler.definePageLink(english_Contact_Us, "Feedback and Enquiry", "", "contact/10_2feed.html");
        crawler.definePageLink(english_Contact_Us, "Contact our Acme Representatives", "", "contact/10_3contact.jsp");
        crawler.definePageLink(english_Contact_Us, "Customer Service Centre", "", "contact/10_4csc.html");
        crawler.definePageLink(english_Contact_Us, "Automated Telephone Enquiry", "", "contact/10_5ate.html");

        crawler.definePageLink(chinese_Contact_Us, "約見業務代表", "","contact_c/10_1req.jsp");
        crawler.definePageLink(chinese_Contact_Us, "意見專欄", "","contact_c/10_2feed.html");
        crawler.definePageLink(chinese_Contact_Us, "聯絡業務代表", "","contact_c/10_3contact.jsp");
        crawler.definePageLink(chinese_Contact_Us, "客戶服務中心", "","contact_c/10_4csc.html");
        crawler.definePageLink(chinese_Contact_Us, "自動化電話查詢", "","contact_c/10_5ate.html");

    }

    // The keys below name the default site; they follow the crawl.domain setting.
    @Override
    public void setReplacedImage(String url, String replacement) {
        // The instruction lists below are written against one fixed host. Every occurrence of that
        // host prefix is rewritten to the crawler's current domain before being stored, so the
        // same lists work when crawl.domain points elsewhere. A crawler must already be attached,
        // because getCrawler() is dereferenced on every call.
        super.setReplacedImage(url.replace("http://www.insurer-hk.example/", "http://" + getCrawler().getDomain() + "/"), replacement);
    }
    @Override
    public void setIgnoredLink(String link) {
        // Same rewrite as for images. Links on other hosts, on https, or with a javascript: prefix
        // do not contain the exact prefix text, so they are stored unchanged.
        super.setIgnoredLink(link.replace("http://www.insurer-hk.example/", "http://" + getCrawler().getDomain() + "/"));
    }

    /**
     * Registers image substitutions one URL at a time, each through the domain-rewriting override
     * above. Three forms of replacement string are used: "ignore", a "bullet:replace:" prefix
     * followed by a local path, and a literal HTML fragment.
     */
    @Override
    public void setImageInstructions(Crawler crawler) {

        // These images artifacts can be ignored
        setReplacedImage("http://www.insurer-hk.example/top/topbar2.gif", "ignore");
        // Decorative images from the shared top bar and the section menus, all given the "ignore"
        // replacement.
        setReplacedImage("http://www.insurer-hk.example/top/about11-03.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top/about11-04.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top/toplinks.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top/trans-dot.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about/img/red-dot.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/left_flash.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/left_topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/left_17.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/baby_4b.gif", "ignore");

        // Images we don't care about
        setReplacedImage("http://www.insurer-hk.example/image_main/frontpage10_09.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/image_main/frontpage10_10.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/image_main/frontpage10_11.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/dot_break.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/head.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/Popup_04.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product/img/Popup_05.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/chi_logo2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/about11-03_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_01.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_02.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_fundprice.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_04.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_05_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_info.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_vip.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_foundation.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_career.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_contact.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/toplinks_c.gif", "ignore");
        // Image URLs are matched exactly as written, so each rollover state such as "_over" needs
        // its own entry.
        setReplacedImage("http://www.insurer-hk.example/eservices_c/epos/left-topic2.jpg", "ignore");
        setReplacedImage("http://www.insurer-hk.example/eservices_c/img/head.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/image_main_c/frontpage10_10.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_xrate.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/chi_logo2a.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/about11-03.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/terms_c/img/head.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_04_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_05.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_2_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_2_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_0_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor_c/img/left_1_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_career2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career_c/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career_c/img/left_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career_c/img/left_1_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career_c/img/af_button_c.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career_c/img/head.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_contact2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_2_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_5.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_5.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_xrate2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/daily_c/img/left-topic_exrates.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/eservices_c/eTalk/chi_logo2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/icon_info2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_5_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_tertiary.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_6.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_6.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_7.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_9.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info_c/img/left_8.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_02_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_title_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_title_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_6.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_7.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_8.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_9.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_10.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_11.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_12.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_13.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_14_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_15.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_16.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_19.gif", "ignore");
        // English section menus follow the Chinese ones. Each directory has its own set because
        // the image paths differ by directory.
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_0_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_2_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_1_2_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/advisor/img/left_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career/img/left_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career/img/left_1_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/career/img/af_button.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_2_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_2_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_2_2_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_2_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_2_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_2_5.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact/img/left_5.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_5_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_0.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_6.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_7.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_9.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/info/img/left_8.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_02_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_title_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_02_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_1_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_5.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_14.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/baby_4b.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/baby_6.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/baby_button_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/baby_button_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/baby_button_3.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/top_c/new_01_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left-topic.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left_1.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left_5.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left_4_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left_5_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/about_c/img/left_4.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_2.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/contact_c/img/left_2_3_over.gif", "ignore");
        setReplacedImage("http://www.insurer-hk.example/product_c/img/left_16_over.gif", "ignore");

        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");

        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");
        setReplacedImage("zzz", "ignore");

        // Bullet images are replaced by local copies, headings by HTML
        setReplacedImage("http://www.insurer-hk.example/product/img/bu_click.gif", "bullet:replace:/ttsvr/aia/images/bu_click.png");

        // Three differently named bullet images all map to the same local file, so they render
        // identically.
        setReplacedImage("http://www.insurer-hk.example/product/img/bu_point.gif", "bullet:replace:/ttsvr/aia/images/bu_point.gif");
        setReplacedImage("http://www.insurer-hk.example/product/img/bu_point1.gif", "bullet:replace:/ttsvr/aia/images/bu_point.gif");
        setReplacedImage("http://www.insurer-hk.example/product/img/bu_point2.gif", "bullet:replace:/ttsvr/aia/images/bu_point.gif");
        // The replacement is heading markup rather than a path, so this image is swapped for text.
        setReplacedImage("http://www.insurer-hk.example/product/img/bu_whats_good.gif", "<h2>What's good about it?</h2>");
        setReplacedImage("http://www.insurer-hk.example/product/img/bu_how_ben.gif", "<h2>How will you benefit from it?</h2>");


    }


    /**
     * Registers links to be ignored, each through the domain-rewriting override. The list includes
     * the section index pages and product pages that setInitialPages also defines as navigation
     * pages.
     */
    @Override
    public void setLinkInstructions(Crawler crawler) {

        //ZZZ Reenable all the worked links


        setIgnoredLink("http://www.insurer-hk.example/default.html");
        // Site-wide pages such as the sitemap and the section indexes are listed here by absolute
        // URL. Only links to the configured domain are affected after the rewrite.
        setIgnoredLink("http://www.insurer-hk.example/sitemap/index.html");
        setIgnoredLink("http://www.insurer-hk.example/about/news.jsp");
        setIgnoredLink("http://www.insurer-hk.example/info/index.html");
        setIgnoredLink("http://www.insurer-hk.example/product/baby.html");
        setIgnoredLink("http://www.insurer-hk.example/product/index.html");
        setIgnoredLink("http://www.insurer-hk.example/daily/fund_mst.jsp?cat=BR_AC");
        setIgnoredLink("http://www.insurer-hk.example/daily/6_1xrate.jsp");
        setIgnoredLink("http://www.insurer-hk.example/advisor/index.html");
        setIgnoredLink("http://www.insurer-hk.example/eservices/index.html");
        setIgnoredLink("http://www.insurer-hk.example/vip/index.html");
        setIgnoredLink("http://www.insurer-hk.example/foundation/index.html");
        setIgnoredLink("http://www.insurer-hk.example/career/index.html");
        setIgnoredLink("http://www.insurer-hk.example/contact/index.html");
        setIgnoredLink("http://www.insurer-hk.example/product/sav_4_edu.html");
        setIgnoredLink("http://www.insurer-hk.example/product/dreams_true.html");
        setIgnoredLink("http://www.insurer-hk.example/product/get_married.html");
        setIgnoredLink("http://www.insurer-hk.example/product/retire_leisure.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_1sav.html");

        // Product pages follow. This list names "4_2b_ul.html", while setInitialPages uses
        // "4_2b_ul.jsp", which is listed separately further down.
        setIgnoredLink("http://www.insurer-hk.example/product/4_1sav.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_2ili.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_2b_ul.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_3med.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_4cri.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_5female.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_6child.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_7senior.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_8term.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_9mor.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_10acc.html");
        setIgnoredLink("http://www.insurer-hk.example/product/4_11hom.html");
        // A different subdomain and an https host are not covered by the prefix rewrite, so these
        // two are stored exactly as written.
        setIgnoredLink("http://gmd.insurer-hk.example/");
        setIgnoredLink("https://www3.insurer-hk.example/agency/");
        setIgnoredLink("http://www.insurer-hk.example/product/4_2b_ul.jsp");

        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        setIgnoredLink("xxxx");
        // Passed as literal text, so it applies only to an href that carries this exact
        // javascript: call.
        setIgnoredLink("javascript:OpenNewWindow('https://www3.insurer-hk.example/customer/agreement.do?lang=02');");
        setIgnoredLink("http://www.insurer-hk.example/terms/index.html");
        setIgnoredLink("http://www.insurer-hk.example/policy/index.html");

    }



    /**
     * Computes the same library and widget name as getWidgetLibrary and getWidgetName, then joins
     * them under LIBRARY_DIR. For "contact_c/10_1req.jsp" this gives LIBRARY_DIR + "/" +
     * NAVPOINT_HIERARCHY + "-chi-contact/10_1req".
     */
    @Override
    public File getWbdWidgetDir(Page page) {
        String relativeUrl = page.getUrl();
        int pos = relativeUrl.indexOf("/");
        // Same strict "_c/" test as getWidgetLibrary, so directory and library always agree on the
        // language suffix.
        String suffix = relativeUrl.indexOf("_c/") > 0 ? "-chi" : "-eng";

        String lib = NAVPOINT_HIERARCHY + suffix;
        String name;
        if (pos < 0) {
            // These library for the widgets on the top level pages
            lib = lib+ "-pages";
            name = relativeUrl;
        } else {
            // This library is for a directory of pages
            lib = lib + "-"+ relativeUrl.substring(0, pos);
            if (lib.endsWith("_c")) {
                lib = lib.substring(0, lib.length() - 2);
            }

            // The widget name is the part following the directory
            name = relativeUrl.substring(pos + 1);
        }
        // Cuts only the last extension, exactly as getWidgetName does; a nested name such as
        // "epos/x" becomes a nested directory.
        pos = name.lastIndexOf(".");
        if (pos > 0) {
            name = name.substring(0, pos);
        }

        // Builds the path only; nothing here creates the directory or checks that it exists.
        String dir = LIBRARY_DIR +"/"+ lib +"/"+ name;
        return( new File(dir) );
    }



    /**
     * Command-line entry point for one full crawl. Any exception is printed with its stack trace,
     * and main then returns normally, so a failure does not change the process exit status.
     */
    static public void main(String args[]) {
        try {
            // Set-up to do crawl from the home page
            Aiahk_PageProcessor pageProcessor = new Aiahk_PageProcessor(ONLY_LOAD_X_PAGES, System.getProperty("crawl.domain", "www.insurer-hk.example"));
            // Loading, widget generation and navpoint output all happen in this base-class call.
            // showNavpoints runs only after it returns without throwing.
            pageProcessor.loadPagesAndGenerateWidgetsAndNavpoints();
            if (SHOW_NAVPOINTS) pageProcessor.showNavpoints();

        } catch (Exception e) {
            // Errors are reported on standard error only; main does not retry or clean up partial
            // output.
            System.err.println("Error: " + e);
            e.printStackTrace(System.err);
        }
    }
}
