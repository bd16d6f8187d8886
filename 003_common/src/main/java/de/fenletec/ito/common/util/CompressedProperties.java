/*
 * Holds a Properties object either live or as Java-serialized bytes, gzipped when the level is
 * above zero. compress moves the value into the byte array and drops the live reference, and
 * toProperties deserializes it on first use and caches it. Only the bytes and the level are
 * serialized with the object.
 */
package de.fenletec.ito.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedProperties implements Serializable {
	private transient Properties properties;
	private byte [] cproperties;
	private int level;
	
	public CompressedProperties(Properties properties) {
		this.properties=properties;
	}
	
	public void compress(int level) throws IOException,ClassNotFoundException {
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		
		// A second compress starts from the value held in the bytes.
		if(properties==null && cproperties!=null) {
			properties=toProperties();
		}
		// Read back by toProperties to pick the matching stream: any positive value means gzip,
		// and the number itself never reaches the compressor.
		this.level=level;
		ObjectOutputStream gout;

		if(level>0) {
			GZIPOutputStream zout=new GZIPOutputStream(bout);
			gout=new ObjectOutputStream(zout);
		}
		else {
			gout=new ObjectOutputStream(bout);
		}
		
		gout.writeObject(properties);
		// Closing writes the gzip trailer and flushes everything before the bytes are taken.
		gout.close();
		
		cproperties=bout.toByteArray();
		// From here the bytes hold the only copy until toProperties restores it.
		properties=null;
	}
	
	public Properties toProperties() throws IOException,ClassNotFoundException{
		if(properties==null) {
			ByteArrayInputStream bin=new ByteArrayInputStream(cproperties);
			ObjectInputStream oin;
			
			if(level>0) {
				GZIPInputStream zin=new GZIPInputStream(bin);
				oin=new ObjectInputStream(zin);
			}
			else {
				oin=new ObjectInputStream(bin);
			}
			// The bytes are kept, so the object still serializes with its data.
			properties=(Properties) oin.readObject();
			oin.close();
		}
		
		return(properties);
	}
	
	public static void main(String args[]) {
		Properties p=new Properties();
		p.put("Hallo","Duda");
	
		try {
			CompressedProperties cp=new CompressedProperties(p);
			cp.compress(9); // compression level
			
			Properties p2=cp.toProperties();
			p2.equals(p);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

}
