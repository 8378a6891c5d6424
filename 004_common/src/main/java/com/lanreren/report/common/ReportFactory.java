/*
 * Collects report descriptors from plugins and creates reports by id. On first access the single
 * instance loads plugins from jars in the binary directory whose names match the pattern, then
 * from the service loader. Each descriptor is registered under its id and optional command line
 * option. Lookups by an unknown id or option throw IllegalArgumentException, and descriptor lists
 * come sorted by order, then id.
 */
package com.lanreren.report.common;

import com.lanreren.util.helpers.JarHerper;
import com.lanreren.util.plugin.PluginLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.ServiceLoader;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Plugin registry that creates report generators. */
public final class ReportFactory {

    /** Pattern of the plug-in jar file names that provide reports. */
    private static final String COM_LANREREN_REPORT_JAR = "com\\.lanreren\\.report\\.plug\\..+jar";

    /**
     * Report id to the plugin that creates it; holds the same keys as descriptors.
     */
    private final HashMap<String, ReportFactoryPlugin> factories = new HashMap<>();
    private final HashMap<String, ReportDescriptor> descriptors = new HashMap<>();
    /**
     * Only descriptors that declare a command line option appear here.
     */
    private final HashMap<String, ReportDescriptor> descriptorsByCliOption = new HashMap<>();

    private ReportFactory() throws IOException {
        final var loader = new PluginLoader<@NonNull ReportFactoryPlugin>(JarHerper.getBinaryPath(),
                COM_LANREREN_REPORT_JAR);
        // Jar plugins register first, so for an id found in both sources the jar plugin's
        // descriptor is kept.
        for (final var factory : loader)
            register(factory);
        for (final var factory : ServiceLoader.load(ReportFactoryPlugin.class))
            register(factory);
    }

    /**
     * The holder class delays loading until instance is first called, and the JVM runs this
     * initializer once. If it fails, later calls see NoClassDefFoundError.
     */
    private static final class Holder {
        private static final ReportFactory INSTANCE;

        static {
            try {
                INSTANCE = new ReportFactory();
            } catch (final IOException exception) {
                throw new ExceptionInInitializerError(exception);
            }
        }
    }

    public static ReportFactory instance() {
        return Holder.INSTANCE;
    }

    /** Create a report by report identifier. */
    public ReportInterface create (String pReportId, @NonNull ReportContext pContext) {
        final var factory = getFactory(pReportId);
        return factory.create(pReportId, pContext);
    }

    /** Create a report from an existing report file. */
    public ReportInterface create (String pReportId, @NonNull ReportContext pContext, File pExistingReport) {
        final var factory = getFactory(pReportId);
        return factory.create(pReportId, pContext, pExistingReport);
    }

    /** Returns descriptors for all known reports. */
    public ReportDescriptor[] getReportDescriptors () {
        // toArray builds a fresh array on each call, so sorting it leaves the map untouched.
        return sorted(descriptors.values().toArray(new ReportDescriptor[descriptors.size()]));
    }

    /** Returns descriptors that are offered as default reports. */
    public ReportDescriptor[] getDefaultReportDescriptors () {
        final var result = new ArrayList<ReportDescriptor>();
        for (final var descriptor : descriptors.values())
            if (descriptor.isDefaultReport()) result.add(descriptor);
        return sorted(result.toArray(new ReportDescriptor[result.size()]));
    }

    /** Returns descriptor by command-line option. */
    public ReportDescriptor getReportDescriptorByCliOption (final String pCliOption) {
        final var descriptor = descriptorsByCliOption.get(pCliOption);
        if (descriptor == null)
            throw new IllegalArgumentException("Unknown report command line option: " + pCliOption);
        return descriptor;
    }

    /** Returns descriptor by report id. */
    public ReportDescriptor getReportDescriptor (final String pReportId) {
        final var descriptor = descriptors.get(pReportId);
        if (descriptor == null)
            throw new IllegalArgumentException("Unknown report id: " + pReportId);
        return descriptor;
    }

    private void register (final ReportFactoryPlugin pFactory) {
        Objects.requireNonNull(pFactory);
        for (final var descriptor : pFactory.getReportDescriptors()) {
            final var id = descriptor.getId();
            // putIfAbsent keeps the first plugin for an id. A second plugin of the same class, as
            // when one plugin is found both as a jar and as a service, is ignored; a different
            // class claiming the id throws.
            final var previousFactory = factories.putIfAbsent(id, pFactory);
            if (previousFactory != null
                    && !previousFactory.getClass().getName().equals(pFactory.getClass().getName()))
                throw new IllegalStateException("Duplicate report factory id: " + id);
            // Only the first registration of an id records its descriptor and option, so the
            // option check never sees the ignored copy.
            if (previousFactory == null) {
                descriptors.put(id, descriptor);
                registerCliOption(descriptor);
            }
        }
    }

    private void registerCliOption(final ReportDescriptor pDescriptor) {
        final @Nullable String cliOption = pDescriptor.getCliOption();
        if (cliOption == null) return;
        // Two different ids may not share a command line option; the second one throws.
        final var previousDescriptor = descriptorsByCliOption.putIfAbsent(cliOption, pDescriptor);
        if (previousDescriptor != null)
            throw new IllegalStateException("Duplicate report command line option: " + cliOption);
    }

    private static ReportDescriptor[] sorted (final ReportDescriptor[] pDescriptors) {
        // Ties in order fall back to id: orders 1 "b", 1 "a" and 0 "z" sort as z, a, b.
        Arrays.sort(pDescriptors, Comparator.comparingInt(ReportDescriptor::getOrder)
                .thenComparing(rd -> rd.getId()));
        return pDescriptors;
    }

    private ReportFactoryPlugin getFactory(final String pReportId) {
        // Both create methods go through here, so an unknown id fails before any plugin is called.
        final var factory = factories.get(pReportId);
        if (factory == null)
            throw new IllegalArgumentException("Unknown report id: " + pReportId);
        return factory;
    }
}
