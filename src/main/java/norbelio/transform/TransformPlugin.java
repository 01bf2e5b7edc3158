package norbelio.transform;

import com.evnoria.data.XNodes;

/**
 * Plugins report their outcome through one of these status strings and pass data through params.
 */
public interface TransformPlugin {

	public static final String STATUS_COMPLETE = "done";
	public static final String STATUS_PARTIAL = "partial";
	public static final String STATUS_RETRY = "retry";
	public static final String STATUS_FAILED = "failed";
	
	/**
	 * All transform modules (plugins) have to implement this
	 * function, which receives the configuration
	 * and the parameter block, and returns a status.
	 * 
	 * @param config
	 * @param params
	 * @return 
	 */
	String transform(XNodes config, TransformParams params) throws TransformException;

}
