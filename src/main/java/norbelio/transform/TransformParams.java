package norbelio.transform;

import java.util.Hashtable;

public class TransformParams {

	TransformData[] inputs;		// The input data sets
	TransformData[] outputs;	// The output data sets
	/**
	 * Input sets used when a plugin returns STATUS_RETRY.
	 */
	TransformData[] retryInputs;
	String message = "";
	
	// Result values
	Hashtable<String, Object> resultValues = new Hashtable<String, Object>();
}
