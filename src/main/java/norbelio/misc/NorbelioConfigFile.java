/*
 * Describes a named configuration file with its path, owning TProject and an optional array of
 * per-layer used flags, ordered by name; a static helper picks a charset from a file's leading
 * byte-order mark.
 */
package norbelio.misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import norbelio.repository.TProject;

public class NorbelioConfigFile implements Comparable<NorbelioConfigFile> {
	
	private String name;
	private String path;
	private TProject layer;
	/**
	 * Stays null unless the four-argument constructor gets a positive count, so the getter reports
	 * false and the setter ignores writes.
	 */
	private boolean usedInLayer[] = null;
	
	public NorbelioConfigFile(String name, String path, TProject layer) {
		this.name = name;
		this.path = path;
		this.layer = layer;
	}
	public NorbelioConfigFile(String name, String path, TProject layer, int numLayers) {
		this.name = name;
		this.path = path;
		this.layer = layer;
		if(numLayers > 0)
			usedInLayer = new boolean[numLayers];
	}
	
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public TProject getLayer() {
		return layer;
	}
	public boolean getUsedInLayer(int layerNum) {
		if(usedInLayer == null)
			return false;
		// An out-of-range index, such as 5 with three layers, reads as false rather than throwing.
		if(layerNum < 0 || layerNum >= usedInLayer.length)
			return false;
		return usedInLayer[layerNum];
	}
	public void setUsedInLayer(int layerNum, boolean used) {
		if (usedInLayer == null)
			return;
		if (layerNum < 0 || layerNum >= usedInLayer.length)
			return;
		usedInLayer[layerNum] = used;
	}
	
	@Override
	public int compareTo(NorbelioConfigFile other) {
		// Only the name counts, so equal names in different layers compare as 0.
		return name.compareTo(other.name);
	}
	
	public static String getEncoding(String path) throws IOException {
		InputStream  is = new FileInputStream(path);
		byte[] bom = new byte[4];
		is.read(bom);
		is.close();
		
		
		// Widens a signed byte to 0-255, e.g. -17 becomes 0x100-17 = 239 = 0xef.
		int b1 = bom[0] < 0? 0x100+bom[0] : (int)bom[0];	
		int b2 = bom[1] < 0? 0x100+bom[1] : (int)bom[1];
		int b3 = bom[2] < 0? 0x100+bom[2] : (int)bom[2];
		if (b1 == 0xef && b2 == 0xbb  && b3 == 0xbf) {
			return "UTF-8";
		}
		if (b1 == 0xfe && b2 == 0xff)  {
			return "UTF-16";
		}
		if (b1 == 0xff && b2 == 0xfe) {
			return "UTF-16";
		}
		// No mark matched; a file too short for any mark leaves zero bytes and ends here.
		return null;
	}
	
	public String toString() {
		return name + "(" + layer + ")";
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setLayer(TProject layer) {
		this.layer = layer;
	}
}
