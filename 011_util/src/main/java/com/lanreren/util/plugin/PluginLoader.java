/*
 * Turns each jar in a folder whose name matches into plug-in instances. load reads the jar's
 * module descriptor and builds a child-first class loader over it. It adds the jars that the
 * PluginDependency classes name, then creates the providers of services extending PluginInterface.
 * The constructor gathers all jars' plug-ins, in a fixed order, into an immutable list for
 * iteration.
 */
package com.lanreren.util.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.System.Logger.Level;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleDescriptor.Provides;
import java.lang.module.ModuleFinder;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * Loads the plug-ins of the jars of a folder. Each jar whose file name matches gets its own
 * class loader over the jar and the jars its "PluginDependency" class names (see
 * {@link PluginDependencyInterface}); then each provider its module declares ("provides" in
 * module-info, or META-INF/services for a jar without one) for a service extending
 * {@link PluginInterface} is created with its no-argument constructor. A jar that fails to load
 * is skipped with a warning.
 *
 * @param <T> The plug-in type: the service the jars provide.
 */
@NullMarked
public final class PluginLoader<T> implements Iterable<T> {
	private static final System.Logger LOGGER = System.getLogger(PluginLoader.class.getName());

	/** The plug-ins, in jar name order, then service name order, then declaration order. */
	private final List<T> plugins;

	/**
	 * Loads the plug-ins.
	 *
	 * @param pBinaryPath The folder holding the plug-in jars.
	 * @param pJarNameRegex The pattern the whole file name of a plug-in jar matches.
	 * @throws IOException When the folder cannot be listed.
	 */
	public PluginLoader(File pBinaryPath, String pJarNameRegex) throws IOException {
		// matches() needs the whole name to match, so "plugin-.*\.jar" rejects "plugin-a.jar.bak".
		Pattern lPattern = Pattern.compile(pJarNameRegex);
		File[] lJars = pBinaryPath.listFiles(f -> f.isFile() && lPattern.matcher(f.getName()).matches());
		if (lJars == null) {
			throw new IOException("Cannot list the plug-in folder " + pBinaryPath);
		}
		// Sorting keeps the plug-in order the same across runs and file systems.
		Arrays.sort(lJars);
		List<T> lPlugins = new ArrayList<>();
		for (File lJar : lJars) {
			try {
				lPlugins.addAll(load(lJar));
			} catch (Exception | LinkageError e) {
				LOGGER.log(Level.WARNING, "Plug-in jar skipped: " + lJar, e);
			}
		}
		plugins = List.copyOf(lPlugins);
	}

	@Override
	public Iterator<T> iterator() {
		return plugins.iterator();
	}

	/** Creates the plug-ins of one jar; its class loader is closed when it yields none. */
	@SuppressWarnings("unchecked")
	private List<T> load(File pJar) throws Exception {
		// For a jar without module-info, ModuleFinder derives an automatic module whose provides
		// come from META-INF/services.
		ModuleDescriptor lDescriptor = ModuleFinder.of(pJar.toPath()).findAll().iterator().next().descriptor();
		ClassLoader lParent = Objects.requireNonNullElse(Thread.currentThread().getContextClassLoader(),
				PluginLoader.class.getClassLoader());
		JarClassLoader lLoader = new JarClassLoader(pJar.toURI().toURL(), lParent);
		try {
			for (String lPackage : new TreeSet<>(lDescriptor.packages())) {
				String lName = lPackage + ".PluginDependency";
				// The resource check limits this to classes in this jar, not the parent's. A class
				// of that name that lacks the interface is still created, then ignored.
				if (lLoader.findResource(lName.replace('.', '/') + ".class") != null && lLoader.loadClass(lName)
						.getConstructor().newInstance() instanceof PluginDependencyInterface lDependency) {
					for (String lUrl : lDependency.getUrlArray()) {
						// Dependencies are added before any provider is loaded, so providers can
						// link against them.
						lLoader.add(URI.create(lUrl).toURL());
					}
				}
			}
			List<T> lPlugins = new ArrayList<>();
			for (Provides lProvides : lDescriptor.provides().stream()
					.sorted(Comparator.comparing(Provides::service)).toList()) {
				// Passing false checks the service type without running its static initialisers.
				if (PluginInterface.class.isAssignableFrom(Class.forName(lProvides.service(), false, lLoader))) {
					for (String lProvider : lProvides.providers()) {
						// T is erased, so this cast checks nothing; a provider that is not a T
						// fails only where the caller uses it.
						lPlugins.add((T) lLoader.loadClass(lProvider).getConstructor().newInstance());
					}
				}
			}
			if (lPlugins.isEmpty()) {
				// A loader that yielded plug-ins stays open, since their classes keep loading
				// through it.
				lLoader.close();
			}
			return lPlugins;
		} catch (Exception | LinkageError e) {
			lLoader.close();
			throw e;
		}
	}

	/**
	 * A class loader over one plug-in jar, to which its dependency jars are added. The classes of
	 * these jars are loaded here first, so a plug-in that the application also holds as a module is
	 * loaded from its jar.
	 */
	private static final class JarClassLoader extends URLClassLoader {
		JarClassLoader(URL pJar, ClassLoader pParent) {
			super(new URL[] { pJar }, pParent);
		}

		@Override
		protected Class<?> loadClass(String pName, boolean pResolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(pName)) {
				Class<?> lClass = findLoadedClass(pName);
				// Child-first: a class whose file is in this loader's jars is defined here before
				// the parent is asked. All other classes go to the parent.
				if (lClass == null && findResource(pName.replace('.', '/') + ".class") != null) {
					lClass = findClass(pName);
				}
				if (lClass == null) {
					return super.loadClass(pName, pResolve);
				}
				if (pResolve) {
					resolveClass(lClass);
				}
				return lClass;
			}
		}

		void add(URL pUrl) {
			addURL(pUrl);
		}
	}
}
