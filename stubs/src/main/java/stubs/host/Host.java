// Stands in for the Bitbucket host: it loads the plug-in and serves it.
package stubs.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.ext.Provider;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import net.java.ao.RawEntity;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import stubs.host.service.HostActiveObjects;
import stubs.host.service.HostAuthenticationContext;
import stubs.host.service.HostAvatarService;
import stubs.host.service.HostGitCommandBuilderFactory;
import stubs.host.service.HostPermissionValidationService;
import stubs.host.service.HostPullRequestService;
import stubs.host.service.HostRefService;
import stubs.host.service.HostStorageService;
import stubs.host.service.HostUserService;
import stubs.host.service.HostClusterService;
import stubs.host.service.HostLicenseService;
import stubs.host.service.HostLockService;
import stubs.host.service.HostPluginLicenseEventRegistry;
import stubs.host.service.HostPluginLicenseManager;
import stubs.host.service.HostPluginSettingsFactory;
import stubs.host.service.HostSchedulerService;
import stubs.host.service.HostSecurityService;
import stubs.host.service.HostSoyTemplateRenderer;
import stubs.host.service.HostTopicService;

/**
 * The stand-in Bitbucket host: it loads the plug-in found on the class path and serves it on
 * localhost. It reads the plug-in's {@code atlassian-plugin.xml}, builds one Spring context from the
 * host's services and the plug-in's Spring file {@value #SPRING_CONTEXT} (beside the descriptor),
 * starts its {@code LifecycleAware} beans and hands its beans' {@code @EventListener} methods to
 * {@link HostEvents}. It serves the descriptor's servlets under {@code /plugins/servlet/<url-pattern>}
 * and its REST modules with Jersey under {@code /rest/<path>/<version>/}, their classes taken from
 * the context, and the host's own changes under {@code /host} ({@link HostAdmin}).
 * <p>
 * {@code java -cp <plug-in and host-stubs class path> stubs.host.Host <seed.json>}, with the system
 * properties {@code host.port} (default 7990),
 * {@code host.plugin} (the plug-in key, when several descriptors are on the class path) and
 * {@code host.home} (the host's home folder, {@link HostStorageService}; default a new temporary one).
 */
public class Host {

    public static final String SPRING_CONTEXT = "META-INF/spring/plugin-context.xml";

    private final PluginDescriptor descriptor;
    private final Seed seed;
    private final HostEvents events = new HostEvents();
    private GenericApplicationContext context;
    private Server server;

    public Host(@NotNull PluginDescriptor descriptor, @NotNull Seed seed) {
        this.descriptor = descriptor;
        this.seed = seed;
    }

    public static void main(String[] args) throws Exception {
        String plugin = System.getProperty("host.plugin", "");
        Host host = new Host(PluginDescriptor.find(Host.class.getClassLoader(), plugin.isEmpty() ? null : plugin),
                Seed.read(Path.of(args.length > 0 ? args[0] : "stubs/seed.json")));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.start(Integer.getInteger("host.port", 7990));
        host.server.join();
    }

    /** Starts the plug-in and serves it on the port (0: any free one, see {@link #getPort()}). */
    public void start(int port) throws Exception {
        context = new GenericApplicationContext();
        registerServices(context);
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(new UrlResource(descriptor.getResource(SPRING_CONTEXT)));
        context.refresh();
        context.getBeansOfType(Object.class).values().forEach(events::register);
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);

        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new SignIn(seed)), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new HostAdmin(seed, events)), "/host/*");
        for (PluginDescriptor.Servlet servlet : descriptor.getServlets()) {
            ServletHolder holder = new ServletHolder(servlet.key(), (HttpServlet) getBean(Class.forName(servlet.className())));
            for (String pattern : servlet.urlPatterns()) {
                handler.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        for (PluginDescriptor.Rest rest : descriptor.getRests()) {
            ResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(javax.ws.rs.Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            for (String restPackage : rest.packages()) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(restPackage)) {
                    config.getSingletons().add(getBean(Class.forName(candidate.getBeanClassName())));
                }
            }
            String path = rest.path().replaceAll("^/+|/+$", "");
            handler.addServlet(new ServletHolder(rest.key(), new ServletContainer(config)),
                    "/rest/" + path + "/" + rest.version() + "/*");
        }
        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
    }

    /**
     * Registers the host's services in the context, before the plug-in's beans are added; a
     * subclass may register more (a bean marked primary is chosen over the host's).
     */
    protected void registerServices(GenericApplicationContext context) {
        context.registerBean(PluginRetrievalService.class, () -> () -> descriptor);
        context.registerBean(Seed.class, () -> seed);
        context.registerBean(RepositoryService.class, seed::getRepositoryService);
        context.registerBean(NavBuilder.class, HostNavBuilder::new);
        for (Class<?> service : List.of(HostClusterService.class, HostLicenseService.class, HostLockService.class,
                HostPluginLicenseEventRegistry.class, HostPluginLicenseManager.class, HostPluginSettingsFactory.class,
                HostSchedulerService.class, HostSecurityService.class, HostTopicService.class,
                HostAuthenticationContext.class, HostPermissionValidationService.class, HostUserService.class,
                HostGitCommandBuilderFactory.class, HostRefService.class, HostPullRequestService.class, HostAvatarService.class)) {
            context.registerBean(service);
        }
        HostStorageService storage = new HostStorageService(getHome());
        seed.getRepositories().forEach(storage::createRepository);
        context.registerBean(HostStorageService.class, () -> storage);
        Map<String, List<String>> soyResources = new LinkedHashMap<>();
        descriptor.getWebResources().forEach((module, locations) -> soyResources.put(descriptor.getKey() + ":" + module,
                locations.stream().filter(location -> location.endsWith(".soy")).toList()));
        context.registerBean(HostSoyTemplateRenderer.class, () -> new HostSoyTemplateRenderer(Host.class.getClassLoader(), soyResources));
        HostActiveObjects activeObjects = new HostActiveObjects(descriptor.getKey());
        activeObjects.migrate(descriptor.getAoEntities().stream().map(Host::<RawEntity<?>>loadClass).toArray(Class[]::new));
        context.registerBean(HostActiveObjects.class, () -> activeObjects);
    }

    /** Stops serving and stops the plug-in. */
    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (context != null && context.isActive()) {
                context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
            }
            if (context != null) {
                context.close();
            }
            server = null;
            context = null;
        }
    }

    /** The port the host serves on. */
    public int getPort() {
        return server.getURI().getPort();
    }

    /** The Spring context of the host's services and the plug-in's beans. */
    public ApplicationContext getContext() {
        return context;
    }

    /** The folder {@code host.home} names, else a new temporary one. */
    private static Path getHome() {
        String home = System.getProperty("host.home", "");
        try {
            return home.isEmpty() ? Files.createTempDirectory("host-home") : Path.of(home);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> loadClass(String name) {
        try {
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The context's bean of that class, or a new one autowired from the context. */
    private <T> T getBean(Class<T> type) {
        return context.getBeanProvider(type).getIfUnique(() -> context.getAutowireCapableBeanFactory().createBean(type));
    }
}
