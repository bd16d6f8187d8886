package de.fenletec.ito.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores a String as Java-serialized bytes, gzipped when the level is positive, and rebuilds it on
 * demand. After compress the live string is cleared, and uncompress deserializes and caches it.
 * The field is transient, so serialization carries just the bytes and the level.
 */
public class CompressedString implements Serializable {
	private transient String string;
	private byte [] cstring;
	/**
	 * Only its sign matters: above zero wraps the streams in gzip, and zero or below stores plain
	 * serialized bytes. For example, 9 and 1 give the same gzip output.
	 */
	private int level;
	
	public CompressedString(String string) {
		this.string=string;
	}
	
	public void compress(int level) throws IOException,ClassNotFoundException {
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		
		// A second compress starts from the value held in the bytes.
		if(string==null && cstring!=null) {
			string=uncompress();
		}
		this.level=level;
		ObjectOutputStream gout;

		if(level>0) {
			GZIPOutputStream zout=new GZIPOutputStream(bout);
			gout=new ObjectOutputStream(zout);
		}
		else {
			gout=new ObjectOutputStream(bout);
		}
		
		gout.writeObject(string);
		// Close before toByteArray, or the gzip trailer and buffered data are missing from the
		// bytes.
		gout.close();
		
		cstring=bout.toByteArray();
		string=null;
	}
	
	public String uncompress() throws IOException,ClassNotFoundException{
		if(string==null) {
			ByteArrayInputStream bin=new ByteArrayInputStream(cstring);
			ObjectInputStream oin;
			
			if(level>0) {
				GZIPInputStream zin=new GZIPInputStream(bin);
				oin=new ObjectInputStream(zin);
			}
			else {
				oin=new ObjectInputStream(bin);
			}
			// The bytes are kept, so the object still serializes with its data after uncompress.
			string=(String) oin.readObject();
			oin.close();
		}
		
		return(string);
	}
	
	public static void main(String args[]) {
		String s="Hello World";
	
		try {
			CompressedString cs=new CompressedString(s);
			cs.compress(9); // compression level
			
			String s2=cs.uncompress();
			s2.equals(s);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

}
