/*
 * Reads the version, build number, edition and licensee from the main attributes of the jar
 * manifest holding this class, once at class load, and exposes them through static getters. When
 * the class is not loaded from a jar, fixed placeholder tokens are used instead. An edition text
 * that names no BuildType constant becomes DEVELOPER.
 */
package lt.selmera.chart;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Contains information about the version of the library.
 */
public final class VersionInfo {
	
	private enum BuildType {
		TRIAL("Trial"),
		DEVELOPER("Developer"),
		REDISTRIBUTABLE("Redistributable"),
		SITE("Site"),
		EDUCATIONAL("Educational");

		private String version;

		private BuildType(String version) {
			this.version = version;
		}
		
		public String getVersion() {
			return version;
		}
	}

	static {
		String _versionNumber, _buildNumber;
		String _versionType, _licensedTo;
		
		Manifest mf = getManifest();
		Attributes attr = null;
		if (mf != null)
			attr = mf.getMainAttributes();
		
		// A missing version or build attribute becomes an empty string, while a missing
		// versionType or license stays null.
		_versionNumber = attr != null ? attr.getValue("versionNumber") : "@VERSIONNO@";
		_versionNumber = _versionNumber == null ? "" : _versionNumber;
		
		_buildNumber = attr != null ? attr.getValue("buildNumber") : "@BUILDNO@";
		_buildNumber = _buildNumber == null ? "" : _buildNumber;
		
		_versionType = attr != null ? attr.getValue("versionType") : "@VERSIONTYPE@";
		
		_licensedTo = attr != null ? attr.getValue("license") : "@LICENSED@";

		// init constants
		versionNumber = _versionNumber;
		buildNumber = _buildNumber;
		versionType = parseVerionType(_versionType);
		licensedTo = _licensedTo;
	}

	private static final String versionNumber;

	private static final String buildNumber;

	protected static final BuildType versionType;
	
	private static final String licensedTo;

	/**
	 * Get the version number of the library.
	 * 
	 * @return the version number of the library
	 */
	public static String getVersionNumber() {
		// The display name comes from the enum, for example "Trial", not the raw manifest text.
		return versionNumber + " " + versionType.getVersion();
	}
	
	public static String getVersion() {
		return versionNumber;
	}

	/**
	 * Get the build number of the library.
	 * 
	 * @return the build number of the library
	 */
	public static String getBuildNumber() {
		return buildNumber;
	}
	
	public static String getLicense() {
		// Returns null when no license is present or the placeholder token is still present.
		if (licensedTo == null || licensedTo.contains("LICENSED"))
			return null;
		return licensedTo;
	}
	
	public static boolean isTrial() {
		return versionType == BuildType.TRIAL;
	}
	
	private static BuildType parseVerionType(String versionType) {
		try {
			// Matches constant names case-sensitively, such as "TRIAL". A null value throws on
			// trim, and that, like any unknown name, falls back to DEVELOPER.
			return BuildType.valueOf(versionType.trim());
		} catch(Exception e) {
			return BuildType.DEVELOPER;
		}
	}
	
	private static Manifest getManifest()
	{
		URL url = VersionInfo.class.getResource("VersionInfo.class");
		if (url == null)
			return null;
		String path = url.toString();
		// Classes loaded from a directory have a non-jar URL, so no manifest is read.
		if (!path.startsWith("jar"))
			return null;
		
		// For example, "jar:file:/lib/c.jar!/lt/selmera/chart/VersionInfo.class" becomes
		// "jar:file:/lib/c.jar!/META-INF/MANIFEST.MF".
		String manifestPath = path.substring(0, path.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";		
		try {
			URL manifestUrl = new URL(manifestPath);
			InputStream ins = manifestUrl.openStream();
			Manifest m = new Manifest(ins);
			return m;
		} catch (IOException e) {
			// A read failure is printed and treated as having no manifest.
			e.printStackTrace();
			return null;
		}
	}

}
