/*
 * Checks rows of asset data against the database and then writes each asset, with its barcode,
 * network details, first location and optional attributes, through XPC requests. transform first
 * checks that all fourteen input columns exist, then logs in as the internal user once and hands
 * that single Xpc handle to loadAsset for every row. loadAsset runs select requests that collect
 * error lines and link keys, then runs put requests that use those links and the key of the newly
 * created serialized item. Rows whose result starts with "Error:" go to the second output, with
 * the message in the Result column, and an output left with no rows is set to null. Any XPC
 * failure becomes a TransformException that ends the whole run.
 */
package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Date;
import java.sql.Time;

import norbelio.misc.TtConfig;

/**
 * Holds no instance state; the three constants below are written into the records it creates.
 */
public class TransformPlugin_assetLoad implements TransformPlugin {

	/**
	 * Stored as createdBy on the barcode record and as movedBy on the location record.
	 */
	private static final String TRANSFORM_NAME = "assetLoad";
	/**
	 * Inserted into the location XML without xmlFmt, so this value and MOVEMENT_PLAN must contain
	 * no XML special characters.
	 */
	private static final String DOCUMENT_TYPE = "asset";
	private static final String MOVEMENT_PLAN = "current";

	@Override
	public String transform(XNodes def, TransformParams params) throws TransformException {
		
		// Only the first input is read, and each of its rows describes one asset.
		TransformData data = params.inputs[0];
		
		// These are the output column order; the setValue sequences below fill the columns in
		// exactly this order, so a column added here needs a matching setValue. Result comes last
		// and holds the message from loadAsset.
		String[] names = new String[]{"Item No", "Serial Number", "Serial Asset Group", "Asset Number", "Model Number", "Location",
				"U-Pos", "Barcode", "Host name", "IP Address", "MAC Address", "Remark", "BANK_AssetNo", "AIS_AssetNo",
				"Result"};
		// Both tables share the same header, and updates becomes output 0 while errors becomes
		// output 1.
		TransformData updates = new TransformData(names);
		TransformData errors = new TransformData(names);
		params.outputs[0] = updates;
		params.outputs[1] = errors;
		// Row index for the next line in the errors table, and also the count that decides whether
		// that output is kept.
		int errorCnt = 0;
		int updateCnt = 0;
		
		// Find the columns we are interested in.
		// Item No
		int itemNoCol = data.getColumnNo("Item No");
		// getColumnNo gives a negative number when the header is absent, so any missing column
		// stops the transform before any database login.
		if (itemNoCol < 0) {
			throw new TransformException("missing input column 'Item No'");
		}
		// Serial Number
		int serialNumberCol = data.getColumnNo("Serial Number");
		if (serialNumberCol < 0) {
			throw new TransformException("missing input column 'Serial Number'");
		}
		// Serial Asset Group
		int serialAssetGroupCol = data.getColumnNo("Serial Asset Group");
		if (serialAssetGroupCol < 0) {
			throw new TransformException("missing input column 'Serial Asset Group'");
		}
		// Asset Number
		int assetNumberCol = data.getColumnNo("Asset Number");
		if (assetNumberCol < 0) {
			throw new TransformException("missing input column 'Asset Number'");
		}
		// Model Number
		int modelNumberCol = data.getColumnNo("Model Number");
		if (modelNumberCol < 0) {
			throw new TransformException("missing input column 'Model Number'");
		}
		// Location
		int locationCol = data.getColumnNo("Location");
		if (locationCol < 0) {
			throw new TransformException("missing input column 'Location'");
		}
		// U-Pos
		int uPosCol = data.getColumnNo("U-Pos");
		if (uPosCol < 0) {
			throw new TransformException("missing input column 'U-Pos'");
		}
		// Barcode
		int barcodeCol = data.getColumnNo("Barcode");
		if (barcodeCol < 0) {
			throw new TransformException("missing input column 'Barcode'");
		}
		// Host name
		int hostnameCol = data.getColumnNo("Host name");
		if (hostnameCol < 0) {
			throw new TransformException("missing input column 'Host name'");
		}
		// IP Address
		int ipAddressCol = data.getColumnNo("IP Address");
		if (ipAddressCol < 0) {
			throw new TransformException("missing input column 'IP Address'");
		}
		// MAC Address
		int macAddressCol = data.getColumnNo("MAC Address");
		if (macAddressCol < 0) {
			throw new TransformException("missing input column 'MAC Address'");
		}
		// Remark
		int remarkCol = data.getColumnNo("Remark");
		if (remarkCol < 0) {
			throw new TransformException("missing input column 'Remark'");
		}
		// BANK_AssetNo
		int bankAssetNoCol = data.getColumnNo("BANK_AssetNo");
		if (bankAssetNoCol < 0) {
			throw new TransformException("missing input column 'BANK_AssetNo'");
		}
		// AIS_AssetNo
		int aisAssetNoCol = data.getColumnNo("AIS_AssetNo");
		if (aisAssetNoCol < 0) {
			throw new TransformException("missing input column 'AIS_AssetNo'");
		}

		
		// Access the database as the internal user.
		Xpc xpc;
		try {
			// Credentials come from TtConfig, and the session this builds is reused for every row
			// below.
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", TtConfig.getInternalLoginName(),
					TtConfig.getInternalLoginPassword());
			xpc = new Xpc(securityDetails);
		} catch (EvnoriaException e) {
			// Login failures are turned into TransformException, so no row is processed.
			throw new TransformException("Could not get security details and XPC handle: " + e);
		}

		// Load each asset
		for (int i = 0; i < data.getNumRows(); i++) {
			
			// Get the info for this asset.
			String  itemNo = data.getString(i,  itemNoCol);
			String  serialNumber = data.getString(i,  serialNumberCol);
			String  serialAssetGroup = data.getString(i,  serialAssetGroupCol);
			String  assetNumber = data.getString(i,  assetNumberCol);
			String  modelNumber = data.getString(i,  modelNumberCol);
			String  location = data.getString(i,  locationCol);
			String  uPos = data.getString(i,  uPosCol);
			String  barcode = data.getString(i,  barcodeCol);
			String  hostname = data.getString(i,  hostnameCol);
			String  ipAddress = data.getString(i,  ipAddressCol);
			String  macAddress = data.getString(i,  macAddressCol);
			String  remark = data.getString(i,  remarkCol);
			String  bankAssetNo = data.getString(i,  bankAssetNoCol);
			String  aisAssetNo = data.getString(i,  aisAssetNoCol);
			// Writes every field of the row to standard output before the row is loaded.
			System.out.println("->itemNoCol=" +itemNo+ "\n"
					+ "serialNumberCol=" +serialNumber+ "\n"
					+ "serialAssetGroupCol=" +serialAssetGroup  + "\n"
					+ "assetNumberCol=" +assetNumber+ "\n"
					+ "modelNumberCol=" +modelNumber+ "\n"
					+ "locationCol=" +location+ "\n"
					+ "uPosCol=" +uPos+ "\n"
					+ "barcodeCol=" +barcode+ "\n"
					+ "hostnameCol=" +hostname+ "\n"
					+ "ipAddressCol=" +ipAddress+ "\n"
					+ "macAddressCol=" +macAddress+ "\n"
					+ "remarkCol=" +remark+ "\n"
					+ "bankAssetNoCol=" +bankAssetNo + "\n"
					+ "aisAssetNoCol=" +aisAssetNo + "\n"
);


			// Do the work.
			String result = loadAsset(xpc, itemNo, serialNumber, serialAssetGroup, assetNumber, modelNumber, location, uPos, barcode, hostname, ipAddress, macAddress, remark, bankAssetNo, aisAssetNo);
			
			// Trim off any trailing LF
			while (result.endsWith("\n")) {
				// Each message line ends in "\n", so this strips only the last one and keeps the
				// inner breaks; for example "Error: Serial Number is missing\nError: unknown
				// Location\n" becomes "Error: Serial Number is missing\nError: unknown Location".
				result = result.substring(0, result.length() - 1);
			}
			
			// Put the status in the "Result" column.
			if (result.startsWith("Error:")) {
				// This is an error.
				int col = 0;
				// col starts at 0 and steps through the same order as names, so the message lands
				// in Result at index 14.
				errors.setValue(errorCnt,  col++, itemNo);
				errors.setValue(errorCnt,  col++, serialNumber);
				errors.setValue(errorCnt,  col++, serialAssetGroup);
				errors.setValue(errorCnt,  col++, assetNumber);
				errors.setValue(errorCnt,  col++, modelNumber);
				errors.setValue(errorCnt,  col++, location);
				errors.setValue(errorCnt,  col++, uPos);
				errors.setValue(errorCnt,  col++, barcode);
				errors.setValue(errorCnt,  col++, hostname);
				errors.setValue(errorCnt,  col++, ipAddress);
				errors.setValue(errorCnt,  col++, macAddress);
				errors.setValue(errorCnt,  col++, remark);
				errors.setValue(errorCnt,  col++, bankAssetNo);
				errors.setValue(errorCnt,  col++, aisAssetNo);
				errors.setValue(errorCnt,  col++, result);
				// The counter is raised only after the row is written, so the next error row goes
				// below this one.
				errorCnt++;
			} else if (!result.trim().equals("")) {
				// This was OK.
				int col = 0;
				updates.setValue(errorCnt,  col++, itemNo);
				updates.setValue(errorCnt,  col++, serialNumber);
				updates.setValue(errorCnt,  col++, serialAssetGroup);
				updates.setValue(errorCnt,  col++, assetNumber);
				updates.setValue(errorCnt,  col++, modelNumber);
				updates.setValue(errorCnt,  col++, location);
				updates.setValue(errorCnt,  col++, uPos);
				updates.setValue(errorCnt,  col++, barcode);
				updates.setValue(errorCnt,  col++, hostname);
				updates.setValue(errorCnt,  col++, ipAddress);
				updates.setValue(errorCnt,  col++, macAddress);
				updates.setValue(errorCnt,  col++, remark);
				updates.setValue(errorCnt,  col++, bankAssetNo);
				updates.setValue(errorCnt,  col++, aisAssetNo);
				updates.setValue(errorCnt,  col++, result);
				updateCnt++;
			}

		}
		

		// If output is empty, remove the entire output
		if (updateCnt == 0) {
			// An empty table is replaced by null rather than passed on with headers only.
			params.outputs[0] = null;
		}
		if (errorCnt == 0) {
			params.outputs[1] = null;
		}
		
		// The status string returned by this plugin, matching the other plugins.
		return "done";
	}
	
	/**
	 * Validate and load a single asset.
	 * 
	 * @param xpc
	 * @param itemNo
	 * @param serialNumber
	 * @param serialAssetGroup
	 * @param assetNumber
	 * @param modelNumber
	 * @param location
	 * @param uPos
	 * @param barcode
	 * @param hostname
	 * @param ipAddress
	 * @param macAddress
	 * @param remark
	 * @param bankAssetNo
	 * @param aisAssetNo
	 * @return validation messages, each starting with "Error:", or an empty string
	 * @throws TransformException
	 */
	private String loadAsset(Xpc xpc, String itemNo, String serialNumber, String serialAssetGroup, String assetNumber,
			String modelNumber, String location, String uPos, String barcode,
			String hostname, String ipAddress, String macAddress, String remark, String bankAssetNo, String aisAssetNo)
			throws TransformException {
		
		// Every select and put is inside this one try, so any EvnoriaException ends the transform;
		// records already put for this row are not removed here.
		try {
			// Validate. Return an error message (starting with "Error:")
			// if any problems.
			String message = "";
			
			// These keys stay null unless the matching select finds a record, and they are later
			// used by the put requests.
			String coPhysicalLocationLink = null;
			String skItemMasterLink = null;
			String skSerialAssetGroupLink = null;
			
			// ==== Item No ====
			if (itemNo.equals("")) {
				// Errors are appended, not returned at once, so one row can report several
				// problems; an empty Item No together with an empty Barcode yields two lines.
				message += "Error: Item No is missing\n";
				
			} else {
				// Validate against skItemMaster
				String entityName = "phinza.D.skItemMaster";
				// The lookup is fixed to companyNo 1 and matches on itemNumber, with the value
				// escaped by xmlFmt.
				String xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"select\">\n"
						+ "    <companyNo>1</companyNo>\n"
						+ "    <itemNumber>" + XData.xmlFmt(itemNo) + "</itemNumber>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				XData result = xpc.op(new XData(xml));
				// A "select" root means a record was found; any other root type is reported as an
				// unknown item.
				if (result.getRootType().equals("select")) {
					// The item was found. Great.
					skItemMasterLink = result.getText("/*/*/skItemMasterLink");
				} else {
					message += "Error: unknown Item No\n";
				}
				
			}

			// ==== Serial Number ====
			// We can't validate serialNumber, because a serial number
			// may already be defined for another asset.
			if (serialNumber.equals("")) {
				// Serial Number is only checked for being present.
				message += "Error: Serial Number is missing\n";
			}
			
			// ==== Serial Asset Group ====
			if (serialAssetGroup.equals("")) {
				message += "Error: Serial Asset Group is missing\n";
				
			} else {
				// Validate against skSerialAssetGroup
				String entityName = "phinza.D.skSerialAssetGroup";
				String xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"select\">\n"
						+ "    <companyNo>1</companyNo>\n"
						+ "    <assetGroupDesc>" + XData.xmlFmt(serialAssetGroup) + "</assetGroupDesc>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				// The group is matched by its description text and not by a code, with companyNo
				// again fixed at 1.
				XData result = xpc.op(new XData(xml));
				if (result.getRootType().equals("select")) {
					// The item was found. Great.
					skSerialAssetGroupLink = result.getText("/*/*/skSerialAssetGroupLink");
				} else {
					message += "Error: unknown Serial Asset Group\n";
				}
			}

			// ==== Asset Number ====
			if (assetNumber.equals("")) {
				message += "Error: Asset Number is missing\n";
				
			} else {

				// If there's an asset with this number, it's an error
				String entityName = "phinza.D.skSerializedItem";
				String xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"select\">\n"
						+ "    <companyNo>1</companyNo>\n"
						+ "    <assetNo>" + XData.xmlFmt(assetNumber) + "</assetNo>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				XData result = xpc.op(new XData(xml));
				// This check is the reverse of the lookups above: finding a record here means the
				// asset number is already in use.
				if (result.getRootType().equals("select")) {
					message += "Error: duplicate Asset Number\n";
				}
			}

			// ==== Location ====
			if (location.equals("")) {
				message += "Error: Location is missing\n";
				
			} else {
				// Validate against coPhysicalLocation
				String entityName = "phinza.D.coPhysicalLocation";
				String xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"select\">\n"
						+ "    <companyNo>1</companyNo>\n"
						+ "    <description>" + XData.xmlFmt(location) + "</description>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				XData result = xpc.op(new XData(xml));
				if (result.getRootType().equals("select")) {
					// The item was found. Great.
					coPhysicalLocationLink = result.getText("/*/*/coPhysicalLocationLink");
				} else {
					message += "Error: unknown Location\n";
				}
			}

			// ==== Barcode ====
			if (barcode.equals("")) {
				message += "Error: Barcode is missing\n";
				
			} else {

				// If there's already a barcode with this value, it's an error
				String entityName = "phinza.D.sysBarcode";
				// This select has no companyNo, so a barcode counts as a duplicate if it exists
				// under any company.
				String xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"select\">\n"
						+ "    <barcode>" + XData.xmlFmt(barcode) + "</barcode>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				XData result = xpc.op(new XData(xml));
				if (result.getRootType().equals("select")) {
					message += "Error: duplicate Barcode\n";
				}
			}

			
		
			// Add the asset.
			String entityName = "phinza.D.skSerializedItem";
			// Serial number is cut to 25 characters and asset number to 20, so a 30-character
			// serial stores its first 25; Remark is stored as description, and status is set to
			// "F".
			String xml = "<xpc>\n"
					+ "  <" + entityName + " method=\"put\">\n"
					+ "    <serialNo>" + XData.xmlFmt(truncate(serialNumber, 25)) + "</serialNo>\n"
					+ "    <assetNo>" + XData.xmlFmt(truncate(assetNumber, 20)) + "</assetNo>\n"
					+ "    <skItemMasterLink>" + XData.xmlFmt(skItemMasterLink) + "</skItemMasterLink>\n"
					+ "    <description>" + XData.xmlFmt(remark) + "</description>\n"
					+ "    <modelNo>" + XData.xmlFmt(modelNumber) + "</modelNo>\n"
					+ "    <assetGroup>" + XData.xmlFmt(skSerialAssetGroupLink) + "</assetGroup>\n"
					+ "    <status>" + XData.xmlFmt("F")+ "</status>\n"
					+ "  </" + entityName + ">\n"
					+ "</xpc>";
			// The key of the new serialized item is read from the reply and then links the
			// barcode, network, location and attribute records below.
			XData result = xpc.op(new XData(xml), "done");
			String skSerializedItemLink = result.getText("/*/skSerializedItemLink");
			
			// Add the barcode
			entityName = "phinza.D.sysBarcode";
			xml = "<xpc>\n"
					+ "  <" + entityName + " method=\"put\">\n"
					+ "    <barcode>" + XData.xmlFmt(barcode.trim()) + "</barcode>\n"
					+ "    <documentType>" + XData.xmlFmt("skSerializedItem") + "</documentType>\n"
					+ "    <documentKey>" + XData.xmlFmt(skSerializedItemLink) + "</documentKey>\n"
					+ "    <createdBy>" + XData.xmlFmt(TRANSFORM_NAME) + "</createdBy>\n"
					+ "  </" + entityName + ">\n"
					+ "</xpc>";
			xpc.op(new XData(xml), "done");
			
			// Add the network
			entityName = "phinza.D.skNetworkInformation";
			xml = "<xpc>\n"
					+ "  <" + entityName + " method=\"put\">\n"
					+ "    <skSerializedItemLink>" + XData.xmlFmt(skSerializedItemLink) + "</skSerializedItemLink>\n"
					+ "    <ipAddress>" + XData.xmlFmt(ipAddress) + "</ipAddress>\n"
					+ "    <macAddress>" + XData.xmlFmt(macAddress) + "</macAddress>\n"
					+ "    <hostName>" + XData.xmlFmt(hostname) + "</hostName>\n"
					+ "  </" + entityName + ">\n"
					+ "</xpc>";
			xpc.op(new XData(xml), "done");

			// Initial location
			long tim = System.currentTimeMillis();
			String dateStr = new Date(tim).toString();
			String timeStr = new Time(tim).toString();
			String now = dateStr + " " + timeStr;
			entityName = "phinza.D.coPhysicalLocationDoc";
			xml = "<xpc>\n"
					+ "  <" + entityName + " method=\"put\">\n"
					+ "    <coPhysicalLocationLink>" + XData.xmlFmt(coPhysicalLocationLink) + "</coPhysicalLocationLink>\n"
					+ "    <documentType>" + DOCUMENT_TYPE + "</documentType>\n"
					+ "    <documentKey>" + XData.xmlFmt(skSerializedItemLink) + "</documentKey>\n"
					+ "    <movementPlan>" + MOVEMENT_PLAN + "</movementPlan>\n"
					+ "    <movementDate>" + XData.xmlFmt(now) + "</movementDate>\n"
					+ "    <movedBy>" + XData.xmlFmt(TRANSFORM_NAME)+ "</movedBy>\n"
					+ "    <note>Initial Placement</note>\n"
					+ "    <uPos>" + XData.xmlFmt(uPos) + "</uPos>\n"
					+ "  </" + entityName + ">\n"
					+ "</xpc>";
			// Puts the first location record, tied to the new item by documentKey and recording
			// its U-Pos.
			xpc.op(new XData(xml), "done");
			
			// The attribute record is written only when a value is given; an empty AIS_AssetNo
			// writes nothing.
			if (!aisAssetNo.equals("")) {
				entityName = "phinza.D.coAttributes";
				xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"put\">\n"
						+ "    <itemType>sk_serialized_item</itemType>\n"
						+ "    <itemKey>" + XData.xmlFmt(skSerializedItemLink) + "</itemKey>\n"
						+ "    <attrName>AIS_AssetNo</attrName>\n"
						+ "    <attrValue>" + XData.xmlFmt(aisAssetNo) + "</attrValue>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				xpc.op(new XData(xml), "done");
			}
		
			// Same rule for BANK_AssetNo, under its own attribute name.
			if (!bankAssetNo.equals("")) {
				entityName = "phinza.D.coAttributes";
				xml = "<xpc>\n"
						+ "  <" + entityName + " method=\"put\">\n"
						+ "    <itemType>sk_serialized_item</itemType>\n"
						+ "    <itemKey>" + XData.xmlFmt(skSerializedItemLink) + "</itemKey>\n"
						+ "    <attrName>BANK_AssetNo</attrName>\n"
						+ "    <attrValue>" + XData.xmlFmt(bankAssetNo) + "</attrValue>\n"
						+ "  </" + entityName + ">\n"
						+ "</xpc>";
				xpc.op(new XData(xml), "done");
			}
			
			// The result is empty when every check passed, otherwise it is one "Error:" line per
			// failed check.
			return message;
			
		} catch (EvnoriaException e) {
			// XPC errors reach transform as TransformException rather than as a row in the errors
			// output.
			throw new TransformException("Could not load asset: " + e);
		}
		
		
	}
	
	
	/**
	 * Truncate the string to the specified length.
	 * 
	 * @param inStr
	 * @param len
	 * @return
	 */
	private String truncate(String inStr, int len) {
		// Null gives an empty string rather than an exception.
		if (inStr == null) {
			return "";
		}
		// Only strings longer than len are cut; for example len 20 and a 23-character value give
		// its first 20 characters, while shorter values are returned unchanged.
		if (inStr.length() > len) {
			return inStr.substring(0, len);
		}
		return inStr;
	}
}
