/*
 * Reads a whole file into a byte array for the metodo classes that send files in Base64.
 */
package zenlafen.nfe.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ReadFileIntoByteArray {

	public byte[] getBytesFromFile(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}
}
