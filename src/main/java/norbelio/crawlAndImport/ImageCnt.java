/*
 * Counts how often an image URL is seen, starting at one, and sorts entries by descending count,
 * with the URL text breaking ties.
 */
package norbelio.crawlAndImport;

public class ImageCnt implements Comparable<ImageCnt> {

	private String _url;
	private int _count;
	
	public ImageCnt(String url) {
		_url = url;
		_count = 1;
	}
	
	public void increment() {
		_count++;
	}
	
	public String getUrl() {
		return _url;
	}
	
	public int getCount() {
		return _count;
	}
	
	@Override
	public int compareTo(ImageCnt o) {
		int rv = - (this._count - o._count);	// Descending count
		if (rv == 0) {
			rv = this._url.compareTo(o._url);
		}
		return rv;
	}

}
