package dev.prisafen.strider.saddle;

/**
 * Public endpoints the plugin adds as Maven repositories or fetches directly while it configures a
 * project.
 */
public class Constants {

    public static final String VERSION = "1.0.0";
    public static final String MAVEN_URL = "https://maven.strider-saddle.example/";
    public static final String GROUP = "dev.example.strider";

    public static final String LIBRARIES_MAVEN_URL = "https://libraries.minecraft.net/";
    /**
     * MinecraftResolver finds the configured version id in this manifest and follows its metadata
     * URL. The system property saddle.versionManifestUrl points it elsewhere.
     */
    public static final String VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    public static final String MINECRAFT_GROUP = "net.minecraft";

}
