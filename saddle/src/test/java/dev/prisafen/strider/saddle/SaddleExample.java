package dev.prisafen.strider.saddle;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.FileCollectionDependency;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.language.jvm.tasks.ProcessResources;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Plays Gradle's part, as no Gradle distribution can be had here: ProjectBuilder hosts an addon
 * project that applies the plugin by its id and sets the saddle block, as a build script would.
 *
 * <p>Arguments: projectDir loaderVersion minecraftVersion minecraftSide javaVersion [task...]
 */
public final class SaddleExample {
    static final String TEMPLATE = """
            {"id": "${id}", "version": "${version}", "entrypoint": "com.example.ExampleAddon",
             "loaderVersion": "${loader_version_range}", "minecraftVersion": "${mc_version}",
             "side": "${mc_side}", "javaVersion": ${java_version}}
            """;

    private SaddleExample() {}

    /**
     * The project example-addon 1.0.0 in the folder, with the Gradle user home, and so the
     * Minecraft cache, inside it; evaluated, so that Minecraft is resolved.
     */
    static Project project(Path dir, String loaderVersion, String minecraftVersion, String minecraftSide, int javaVersion) throws Exception {
        Files.createDirectories(dir.resolve("src/main/resources"));
        Files.writeString(dir.resolve("src/main/resources/strideraddon.json"), TEMPLATE);
        Project project = ProjectBuilder.builder()
                .withName("example-addon")
                .withProjectDir(dir.toFile())
                .withGradleUserHomeDir(dir.resolve("gradle-home").toFile())
                .build();
        project.setVersion("1.0.0");
        project.getPluginManager().apply("dev.prisafen.strider.saddle");

        SaddleExtension saddle = project.getExtensions().getByType(SaddleExtension.class);
        saddle.getLoaderVersion().set(loaderVersion);
        saddle.getMinecraftVersion().set(minecraftVersion);
        saddle.getMinecraftSide().set(minecraftSide);
        saddle.getJavaVersion().set(javaVersion);
        // evaluate() needs a Gradle installation's module jars before it gets there, so the
        // project's afterEvaluate actions, where the plugin resolves Minecraft, are run directly.
        ProjectInternal internal = (ProjectInternal) project;
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
        return project;
    }

    /**
     * Copies with the processResources task's own spec: its action needs task history, which
     * ProjectBuilder lacks.
     */
    static void processResources(Project project) {
        ProcessResources task = project.getTasks().named("processResources", ProcessResources.class).get();
        project.copy(spec -> spec.with(task).into(task.getDestinationDir()));
    }

    static void run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        task.getActions().forEach(action -> action.execute(task));
    }

    public static void main(String[] args) {
        int status = 0;
        try {
            Path dir = Path.of(args[0]).toAbsolutePath();
            Project project = project(dir, args[1], args[2], args[3], Integer.parseInt(args[4]));

            System.out.println("compileOnly:");
            project.getConfigurations().getByName("compileOnly").getDependencies().forEach(dependency ->
                    System.out.println("  " + (dependency instanceof FileCollectionDependency files
                            ? files.getFiles().getFiles()
                            : dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion())));
            System.out.println("repositories:");
            project.getRepositories().forEach(repository ->
                    System.out.println("  " + ((MavenArtifactRepository) repository).getUrl()));
            System.out.println("jar: " + project.getTasks().named("jar", Jar.class).get().getArchiveFileName().get());
            System.out.println("toolchain: Java " + project.getExtensions().getByType(JavaPluginExtension.class)
                    .getToolchain().getLanguageVersion().get());

            processResources(project);
            System.out.println("strideraddon.json: " + Files.readString(dir.resolve("build/resources/main/strideraddon.json")));

            for (int i = 5; i < args.length; i++) {
                run(project, args[i]);
            }
        } catch (Exception e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.out.println("FAILED: " + cause);
            }
            status = 1;
        }
        // ProjectBuilder leaves a non-daemon thread behind.
        System.exit(status);
    }
}
