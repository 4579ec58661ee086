/*
 * Reads the manifest attributes of this class's package and splits the implementation version into
 * release, build and build date. main prints these values through LogHelper or, failing that, on
 * standard output.
 */
package net.elrelia.mcf2;

public class Version {
    /**
     * Computed once at class initialization; each is null when the version itself or the separator
     * it needs is missing.
     */
    public static final String MCF_RELEASE = getRelease();
    public static final String MCF_BUILD = getBuild();
    public static final String MCF_BUILD_DATE = getBuildDate();


    /**
     * Release is the text before the first space: "1.2 b7; x" gives "1.2", and a version with no
     * space gives null.
     */
    public static String getRelease() {
        String version = getImplementationVersion();

        if (version == null) {
            return null;
        }

        int pos = version.indexOf(' ');

        if (pos == -1) {
            return null;
        }

        try {
            return version.substring(0, pos);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }


    /**
     * Build is the text between the first space and the first semicolon: "1.2 b7; x" gives "b7".
     * If the semicolon comes before the space, substring throws and null is returned.
     */
    public static String getBuild() {
        String version = getImplementationVersion();

        if (version == null) {
            return null;
        }

        int pos1 = version.indexOf(' ');
        int pos2 = version.indexOf(';');

        if (pos1 == -1 || pos2 == -1) {
            return null;
        }

        try {
            return version.substring(pos1 + 1, pos2);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }


    /**
     * Build date starts two characters past the first semicolon, skipping it and one more: "1.2
     * b7; x" gives "x". A trailing semicolon makes substring throw, so null is returned.
     */
    public static String getBuildDate() {
        String version = getImplementationVersion();

        if (version == null) {
            return null;
        }

        int pos = version.indexOf(';');

        if (pos == -1) {
            return null;
        }

        try {
            return version.substring(pos + 2);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }


    public static String getSpecificationTitle() {
        Package pkg = Version.class.getPackage();

        return pkg == null ? null : pkg.getSpecificationTitle();
    }


    public static String getSpecificationVersion() {
        Package pkg = Version.class.getPackage();

        return pkg == null ? null : pkg.getSpecificationVersion();
    }


    public static String getSpecificationVendor() {
        Package pkg = Version.class.getPackage();

        return pkg == null ? null : pkg.getSpecificationVendor();
    }


    public static String getImplementationTitle() {
        Package pkg = Version.class.getPackage();

        return pkg == null ? null : pkg.getImplementationTitle();
    }


    public static String getImplementationVersion() {
        Package pkg = Version.class.getPackage();

        return pkg == null ? null : pkg.getImplementationVersion();
    }


    public static String getImplementationVendor() {
        Package pkg = Version.class.getPackage();

        return pkg == null ? null : pkg.getImplementationVendor();
    }


    /**
     * Any Throwable from the logging calls, Errors included, switches to printing the same lines
     * on standard output, so lines already logged appear again.
     */
    public static void main(String[] args) {
        try {
            LogHelper.info("MCF2: " + getImplementationVersion());
            LogHelper.info("Release: " + MCF_RELEASE);
            LogHelper.info("Build: " + MCF_BUILD);
            LogHelper.info("BuildDate: " + MCF_BUILD_DATE);
        } catch (Throwable thr) {
            System.out.println("MCF2: " + getImplementationVersion());
            System.out.println("Release: " + MCF_RELEASE);
            System.out.println("Build: " + MCF_BUILD);
            System.out.println("BuildDate: " + MCF_BUILD_DATE);
        }
    }
}
