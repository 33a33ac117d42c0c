// Stand-in for the Android runtime's dalvik.system.DexFile, which Robolectric leaves unimplemented:
// instead of reading a dex file it lists the classes on the JVM's class path, as an APK's dex
// would list the app's classes.
package stubs.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

	private static List<String> classNames;

	/**
	 * The file name is ignored and nothing is opened, unlike DexFile, which loads the named dex
	 * and throws when it cannot.
	 */
	@Implementation
	protected void __constructor__(String fileName) {
	}

	/**
	 * Every instance gives the same list, built once per process and cached, whatever file it was
	 * made for.
	 */
	@Implementation
	protected Enumeration<String> entries() {
		return Collections.enumeration(classNames());
	}

	private static synchronized List<String> classNames() {
		if (classNames == null) {
			Set<String> names = new LinkedHashSet<String>();
			Set<File> seen = new LinkedHashSet<File>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				scan(new File(entry), names, seen);
			}
			classNames = new ArrayList<String>(names);
		}
		return classNames;
	}

	private static void scan(File file, Set<String> names, Set<File> seen) {
		if (!seen.add(file) || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			walk(file, "", names);
			return;
		}
		try (JarFile jar = new JarFile(file)) {
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				add(e.nextElement().getName(), names);
			}
			// A manifest-only jar (as test runners use) names the real class path.
			Manifest manifest = jar.getManifest();
			String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
			if (classPath != null) {
				for (String url : classPath.trim().split("\\s+")) {
					scan(new File(file.toURI().resolve(URI.create(url))), names, seen);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// not a jar: nothing to list
		}
	}

	private static void walk(File dir, String prefix, Set<String> names) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				walk(child, prefix + child.getName() + "/", names);
			} else {
				add(prefix + child.getName(), names);
			}
		}
	}

	private static void add(String path, Set<String> names) {
		if (path.endsWith(".class") && !path.startsWith("META-INF/")) {
			names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
		}
	}
}
