/*
 * Wraps a Vector so it can be held as serialized bytes, optionally gzipped, and turned back into a
 * Vector when needed. compress serializes the current contents and releases the live reference,
 * and toVector reads the bytes once and keeps the result. The elements must themselves be
 * serializable for compress to succeed.
 */
package de.fenletec.ito.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedVector implements Serializable {
	/**
	 * Transient: a deserialized instance starts with null here and rebuilds it from the bytes.
	 */
	private transient Vector vector;
	private byte [] cvector;
	private int level;
	
	public CompressedVector(Vector vector) {
		this.vector=vector;
	}
	
	public void compress(int level) throws IOException,ClassNotFoundException {
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		
		// A second compress starts from the value held in the bytes.
		if(vector==null && cvector!=null) {
			vector=toVector();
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
		
		gout.writeObject(vector);
		gout.close();
		
		cvector=bout.toByteArray();
		vector=null;
	}
	
	public Vector toVector() throws IOException,ClassNotFoundException{
		if(vector==null) {
			ByteArrayInputStream bin=new ByteArrayInputStream(cvector);
			ObjectInputStream oin;
			
			if(level>0) {
				GZIPInputStream zin=new GZIPInputStream(bin);
				oin=new ObjectInputStream(zin);
			}
			else {
				oin=new ObjectInputStream(bin);
			}
			// The byte array stays set, so changes made to the returned Vector are not in the
			// bytes until compress runs again.
			vector=(Vector) oin.readObject();
			oin.close();
		}
		
		return(vector);
	}
	
	public static void main(String args[]) {
		Vector v=new Vector();
		v.addElement("Hallo");
	
		try {
			CompressedVector cv=new CompressedVector(v);
			cv.compress(9); // compression level
			
			Vector v2=cv.toVector();
			v2.equals(v);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

}
