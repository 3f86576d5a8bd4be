/*
 * Reads a named resource from the jar root fully into a byte array, and can turn those bytes into
 * an Image. One instance, created on first use, serves every caller.
 */
package com.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import veldator.alexa.GameScreen2;

/**
 * Loads resources from the root of the MIDlet's jar, through GameScreen2.openResource.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public byte[] loadBytes(String name) {
		try {
			InputStream in = GameScreen2.openResource(getClass(), "/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// Any failure, such as a missing resource, is printed and gives null, and loadImage
			// then returns null as well.
			e.printStackTrace();
			return null;
		}
	}

	public Image loadImage(String name) {
		byte[] data = loadBytes(name);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}
}
