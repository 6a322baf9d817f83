/*
 * Installs the Minecraft 26.1.x hooks by rewriting game classes through TransformationUtils on the
 * loader's class loader during onInitialize. The freeze hook reports readiness to StriderLoader,
 * the brand hook fixes the reported mod name, and on the client the title hook appends the loader
 * version. The nested hooks are static-only Byte Buddy targets.
 */
package dev.prisafen.strider.loader.impl.adapters.mc26;

import dev.prisafen.strider.loader.StriderConstants;
import dev.prisafen.strider.loader.api.IStriderLoader;
import dev.prisafen.strider.loader.api.MinecraftSide;
import dev.prisafen.strider.loader.api.TransformationUtils;
import dev.prisafen.strider.loader.impl.StriderLoader;
import dev.prisafen.strider.loader.impl.adapters.Adapter;

import java.lang.reflect.Method;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.SuperMethod;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

import org.jetbrains.annotations.ApiStatus;

/**
 * Adapter for Minecraft 26.1.x versions.
 */
@ApiStatus.Internal
@SuppressWarnings("unused") // NO WARNINGS, DAMMIT!
public class Adapter26_1 implements Adapter {

    /**
     * Plain prefix test: "26.1" and "26.1.4" pass, "26.2.0" fails; a null version throws
     * NullPointerException.
     */
    @Override
    public boolean supports(String minecraftVersion) {
        return minecraftVersion.startsWith("26.1");
    }

    /**
     * The side is read from the loader; any side other than CLIENT, COMMON included, sends the
     * brand hook to MinecraftServer.getServerModName.
     */
    @Override
    public void onInitialize(IStriderLoader loader) {

        // Hook into BuiltInRegistries.freeze()
        TransformationUtils.transformClass(
                loader.getClassLoader(),
                "net.minecraft.core.registries.BuiltInRegistries",
                builder -> builder.visit(Advice.to(ReadyHook.class)
                        .on(ElementMatchers.named("freeze")))
        );

        // Hook into mod name retriever
        TransformationUtils.transformClass(
                loader.getClassLoader(),
                (loader.getMinecraftSide() == MinecraftSide.CLIENT) ? "net.minecraft.client.ClientBrandRetriever" : "net.minecraft.server.MinecraftServer",
                builder -> builder.method(
                        ElementMatchers.named((loader.getMinecraftSide() == MinecraftSide.CLIENT) ? "getClientModName" : "getServerModName")
                ).intercept(
                        MethodDelegation.to(BrandHook.class)
                )
        );

        // Hook into title creator (for client only)
        if (loader.getMinecraftSide() == MinecraftSide.CLIENT) {
            // SERVER and COMMON runs skip this step and keep the unmodified title.
            TransformationUtils.transformClass(
                    loader.getClassLoader(),
                    "net.minecraft.client.Minecraft",
                    builder -> builder.method(
                            ElementMatchers.named("createTitle")
                    ).intercept(
                            MethodDelegation.to(TitleHook.class)
                    )
            );
        }
    }

    @Override
    public void onReady(IStriderLoader loader) {
        // nothing to do here, all hooks are installed in onInitialize
    }

    @Override
    public String getClientEntryPoint() {
        return "net.minecraft.client.main.Main";
    }

    @Override
    public String getServerEntryPoint() {
        return "net.minecraft.server.Main";
    }

    /**
     * Advice is inlined at the start of freeze, so handleReadyEvent runs on every freeze call,
     * before the original body.
     */
    public static class ReadyHook {
        private ReadyHook() {}

        @Advice.OnMethodEnter
        public static void onEnter() {
            StriderLoader.handleReadyEvent();
        }
    }

    public static class BrandHook {
        private BrandHook() {}

        /**
         * Takes no parameters, so any arguments of the intercepted method are ignored and its
         * original body never runs; the result is always "strider".
         */
        public static String intercept() {
            return "strider";
        }
    }

    public static class TitleHook {
        private TitleHook() {}

        /**
         * Runs the original createTitle reflectively on the same instance and appends the version,
         * e.g. title T becomes "T (StriderLoader v1.3.0)"; exceptions from the original arrive
         * wrapped in InvocationTargetException.
         */
        public static String intercept(@SuperMethod Method original,  @This Object object) throws Exception {
            return original.invoke(object) + " (StriderLoader v" + StriderConstants.VERSION + ")";
        }
    }
}
