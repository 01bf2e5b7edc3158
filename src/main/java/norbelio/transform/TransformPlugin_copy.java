package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

/**
 * This little plugin passes its input through unchanged.
 * You can use this to duplicate an input file.
 */
public class TransformPlugin_copy implements TransformPlugin {

	/**
	 * At least two outputs are always created, even if the definition lists fewer. Every output
	 * holds the same input object, so a change made through one is seen through all.
	 */
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {

		/*
		 * <transform type="copy" name="copy1">
		 *   <input>PCL-skSerializedItem</input>
		 *   <output>TEMP1</output>
		 *   <output>TEMP2</output>
		 * </transform>
		 */
		try {
			// Get the number of outputs
			XNodes outputs = def.getNodes("./output");
			int numOutputs = outputs.getNumNodes();
			if (numOutputs < 2) {
				numOutputs = 2;
			}
			
			// Make sure there is an output for each one
			files.outputs = new TransformData[numOutputs];
			for (int i = 0; i < numOutputs; i++) {
				// Send the same data to each output
				files.outputs[i] = files.inputs[0];
			}

			return "done";

		} catch (XDataException e) {
			throw new TransformException("<literal> error: " + e.toString());
		}
	}

}
