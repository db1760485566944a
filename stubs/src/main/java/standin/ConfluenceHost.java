// Stand-in for Confluence Data Center, the program that loads the plugin: it builds the plugin's Spring
// context as Confluence does (a component scan of the plugin package plus the host services), runs its
// upgrade tasks once per build number, and serves on localhost, as its atlassian-plugin.xml declares them,
// the servlets under /plugins/servlet/..., the REST resources under /rest/<path>/<version>/..., the macros
// at /macro/<name>?<parameters> and the web resources under /download/resources/<module key>/<name>.
// Administrators start a cloud migration export with POST /admin/migration-export. Users are known by the
// user name of HTTP basic auth (sign-in is not rebuilt: the password is not checked); /login.action asks for it.
// Start: java standin.ConfluenceHost PORT DATA_FOLDER ADMINISTRATORS (user names, comma separated)
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableForgeListener;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;

import io.atlassian.fugue.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

public class ConfluenceHost {
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final PluginDescriptor descriptor = new PluginDescriptor();
    private final PageBuilder pageBuilder = new PageBuilder();
    private final File dataDir;
    private final FilePluginSettings pluginSettings;
    private final PermissionManager permissionManager;
    private final Server server;

    public ConfluenceHost(int port, File dataDir, Set<String> administrators) throws Exception {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        pluginSettings = new FilePluginSettings(dataDir);
        // Administrator rights are only a name lookup in the set given at start, and every other
        // user gets false.
        permissionManager = user -> user != null && administrators.contains(user.getName());

        ConfigurableListableBeanFactory beans = context.getBeanFactory();
        beans.registerSingleton("activeObjects", new AoActiveObjects(dataDir, entities()));
        beans.registerSingleton("pluginSettingsFactory", pluginSettings);
        beans.registerSingleton("i18nResolver", new PropertiesI18nResolver(i18nLocation()));
        beans.registerSingleton("soyTemplateRenderer", new SoyRenderer(descriptor));
        beans.registerSingleton("pageBuilderService", pageBuilder);
        // Each call gets a new default Settings, so the values a Confluence administrator sets,
        // such as the base URL, are not there.
        beans.registerSingleton("settingsManager", (SettingsManager) Settings::new);
        beans.registerSingleton("permissionManager", permissionManager);
        // No licence can be had here: the plugin is never licensed.
        beans.registerSingleton("pluginLicenseManager", (PluginLicenseManager) Option::none);
        beans.registerSingleton("loginUriProvider", (LoginUriProvider) returnUri ->
                URI.create("/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8)));
        context.scan(descriptor.key.substring(0, descriptor.key.lastIndexOf('.')));
        context.refresh();
        runUpgradeTasks();

        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            String auth = ((HttpServletRequest) request).getHeader("Authorization");
            String name = auth == null || !auth.startsWith("Basic ") ? null
                    : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
            AuthenticatedUserThreadLocal.set(name == null ? null : () -> name);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // A servlet's page gets the web resources it required, after what it wrote.
        handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            pageBuilder.drain();
            chain.doFilter(request, response);
            // Tags are added only on status 200, so error pages and redirects get none.
            if (((HttpServletResponse) response).getStatus() == 200) {
                response.getWriter().write(resourceTags());
            }
        }), "/plugins/servlet/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element servlet : descriptor.elements("servlet")) {
            handler.addServlet(new ServletHolder((HttpServlet) create(servlet.getAttribute("class"))),
                    "/plugins/servlet" + PluginDescriptor.text(servlet, "url-pattern"));
        }
        for (Element rest : descriptor.elements("rest")) {
            ResourceConfig resources = new ResourceConfig();
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (BeanDefinition resource : scanner.findCandidateComponents(PluginDescriptor.text(rest, "package"))) {
                resources.register(create(resource.getBeanClassName()));
            }
            handler.addServlet(new ServletHolder(new ServletContainer(resources)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        Map<String, Macro> macros = new HashMap<>();
        for (Element macro : descriptor.elements("xhtml-macro")) {
            macros.put(macro.getAttribute("name"), (Macro) create(macro.getAttribute("class")));
        }
        handler.addServlet(new ServletHolder(servlet((request, response) -> {
            Macro macro = macros.get(request.getPathInfo().substring(1));
            if (macro == null) {
                response.sendError(404);
                return;
            }
            Map<String, String> parameters = request.getParameterMap().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue()[0]));
            String body;
            pageBuilder.drain();
            try {
                // The macro always gets an empty body, an empty ConversionContext and only the
                // first value of each request parameter, where Confluence passes the stored body
                // and the page's context.
                body = macro.execute(parameters, "", new ConversionContext() { });
            } catch (MacroExecutionException e) {
                body = "<div class=\"error\">Error rendering macro '" + request.getPathInfo().substring(1) + "' : "
                        + e.getMessage() + "</div>";
            }
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<html><head>" + resourceTags() + "</head><body>" + body + "</body></html>");
        })), "/macro/*");
        handler.addServlet(new ServletHolder(servlet((request, response) -> {
            List<Element> resources = descriptor.resources(request.getPathInfo().split("/")[1]);
            String name = request.getPathInfo().substring(request.getPathInfo().lastIndexOf('/') + 1);
            for (Element resource : resources) {
                if (resource.getAttribute("name").equals(name)) {
                    response.setContentType(name.endsWith(".css") ? "text/css" : "application/javascript");
                    try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource.getAttribute("location"))) {
                        in.transferTo(response.getOutputStream());
                    }
                    return;
                }
            }
            response.sendError(404);
        })), "/download/resources/*");
        handler.addServlet(new ServletHolder(servlet((request, response) -> {
            if (AuthenticatedUserThreadLocal.get() == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence stand-in\"");
                response.sendError(401);
            } else {
                response.sendRedirect(request.getParameter("os_destination"));
            }
        })), "/login.action");
        handler.addServlet(new ServletHolder(servlet((request, response) -> {
            // Anything but a POST from an administrator gets 404, so the endpoint does not show
            // itself to others.
            if (!"POST".equals(request.getMethod()) || !permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                response.sendError(404);
                return;
            }
            response.setContentType("text/plain;charset=UTF-8");
            for (DiscoverableForgeListener listener : context.getBeansOfType(DiscoverableForgeListener.class).values()) {
                response.getWriter().println(export(listener));
            }
        })), "/admin/migration-export");

        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = new ConfluenceHost(Integer.parseInt(args[0]), new File(args[1]),
                new HashSet<>(Arrays.asList(args[2].split(","))));
        System.out.println("Confluence stand-in on http://localhost:" + host.port() + ", administrators: " + args[2]);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    /** Runs, as SAL does, each upgrade task whose build number is above the stored one, in order. */
    private void runUpgradeTasks() throws Exception {
        String key = descriptor.key + ":build";
        List<PluginUpgradeTask> tasks = context.getBeansOfType(PluginUpgradeTask.class).values().stream()
                .sorted(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber)).collect(Collectors.toList());
        for (PluginUpgradeTask task : tasks) {
            Object stored = pluginSettings.get(key);
            // With nothing stored the threshold is 0: stored "2" and tasks 1, 2, 3 run only task 3
            // and then store "3".
            if (task.getBuildNumber() > (stored == null ? 0 : Integer.parseInt((String) stored))) {
                System.out.println("Upgrade task " + task.getBuildNumber() + ": " + task.getShortDescription());
                // The messages that doUpgrade returns are ignored, so the build number is stored
                // even when a task reports errors, whereas SAL stops at such a task and keeps the
                // old number.
                task.doUpgrade();
                pluginSettings.put(key, String.valueOf(task.getBuildNumber()));
            }
        }
    }

    /** One export: the app data goes to app-data-TRANSFER_ID.json in the data folder. */
    private String export(DiscoverableForgeListener listener) {
        String transferId = UUID.randomUUID().toString();
        File appData = new File(dataDir, "app-data-" + transferId + ".json");
        boolean[] completed = {false};
        listener.onStartAppMigration(new AppCloudForgeMigrationGateway() {
            @Override
            public String getTransferId() {
                return transferId;
            }

            @Override
            public OutputStream createAppData(String label) {
                // The label is ignored: each call opens the same file again and replaces what an
                // earlier call wrote.
                try {
                    return new FileOutputStream(appData);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void completeExport() {
                completed[0] = true;
            }
        }, new MigrationDetailsV1(transferId));
        return listener.getCloudAppKey() + ": app data in " + appData + ", export completed: " + completed[0];
    }

    private Object create(String className) {
        try {
            return context.getAutowireCapableBeanFactory().createBean(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends net.java.ao.RawEntity<?>>[] entities() throws ClassNotFoundException {
        List<Element> entities = descriptor.elements("entity");
        Class<?>[] classes = new Class<?>[entities.size()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = Class.forName(entities.get(i).getTextContent().trim());
        }
        return (Class<? extends net.java.ao.RawEntity<?>>[]) classes;
    }

    private String i18nLocation() {
        return descriptor.elements("resource").stream().filter(resource -> "i18n".equals(resource.getAttribute("type")))
                .findFirst().orElseThrow().getAttribute("location");
    }

    /** The script and style tags of the web resources required since the last drain. */
    private String resourceTags() {
        StringBuilder tags = new StringBuilder();
        for (String key : pageBuilder.drain()) {
            for (Element resource : descriptor.resources(key)) {
                String src = "/download/resources/" + key + "/" + resource.getAttribute("name");
                if (src.endsWith(".js")) {
                    tags.append("<script src=\"").append(src).append("\"></script>");
                } else if (src.endsWith(".css")) {
                    tags.append("<link rel=\"stylesheet\" href=\"").append(src).append("\">");
                }
            }
        }
        return tags.toString();
    }

    private interface Handler {
        void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    private static HttpServlet servlet(Handler handler) {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                handler.handle(request, response);
            }
        };
    }
}
