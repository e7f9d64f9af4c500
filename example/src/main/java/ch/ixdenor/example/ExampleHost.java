/*
 * Brings up one host process in a fixed order. First it builds host services and sample data and
 * registers each as a named Spring bean before refresh. Refresh then lets Spring build the add-on
 * classes, the upgrade task runs, and Jetty starts serving. The base URL is set once the port is
 * bound, and the Quartz scheduler starts last. Each host gets a number that names its H2 database
 * and its scheduler, so several hosts can run in one JVM. stop() tears down the scheduler, then
 * the server, then the context.
 */
package ch.ixdenor.example;

import ch.ixdenor.confluence.plugins.advancedsearch.macros.CqlCheckBoxMacro;
import ch.ixdenor.confluence.plugins.advancedsearch.macros.CqlFieldMacro;
import ch.ixdenor.confluence.plugins.advancedsearch.macros.CqlRadioButtonMacro;
import ch.ixdenor.confluence.plugins.congrats.dao.EventServiceImpl;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldServiceImpl;
import ch.ixdenor.confluence.plugins.congrats.dao.FieldSyncConfigServiceImpl;
import ch.ixdenor.confluence.plugins.congrats.dao.model.EventEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldSyncConfigEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.FieldValueEntity;
import ch.ixdenor.confluence.plugins.congrats.dao.model.NotificationEntity;
import ch.ixdenor.confluence.plugins.congrats.jobs.UpcSyncJob;
import ch.ixdenor.confluence.plugins.congrats.listener.CongratsDeleteListener;
import ch.ixdenor.confluence.plugins.congrats.listener.CongratsImportListener;
import ch.ixdenor.confluence.plugins.congrats.listener.CongratsMailListener;
import ch.ixdenor.confluence.plugins.congrats.listener.CongratsWorkboxListener;
import ch.ixdenor.confluence.plugins.congrats.macros.CongratsMacro;
import ch.ixdenor.confluence.plugins.congrats.manager.CongratsCacheManager;
import ch.ixdenor.confluence.plugins.congrats.manager.CongratsManager;
import ch.ixdenor.confluence.plugins.congrats.rest.CalendarResource;
import ch.ixdenor.confluence.plugins.congrats.rest.EventResource;
import ch.ixdenor.confluence.plugins.congrats.rest.FieldResource;
import ch.ixdenor.confluence.plugins.congrats.rest.FieldSyncResource;
import ch.ixdenor.confluence.plugins.congrats.rest.NotificationResource;
import ch.ixdenor.confluence.plugins.congrats.services.UpcFieldSyncServiceImpl;
import ch.ixdenor.confluence.plugins.congrats.upgrade.InstallDefaultDataUpgradeTask;
import ch.ixdenor.confluence.plugins.contentscheduler.dao.ScheduledContent;
import ch.ixdenor.confluence.plugins.contentscheduler.dao.ShortUrl;
import ch.ixdenor.confluence.plugins.contentscheduler.manager.UtilManager;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ScheduledContentService;
import ch.ixdenor.confluence.plugins.contentscheduler.services.ShortUrlService;
import ch.ixdenor.confluence.plugins.contentscheduler.shadowspace.SchedulerShadowService;
import ch.ixdenor.confluence.plugins.panelbox.rest.IconFontResource;
import ch.ixdenor.confluence.resources.transform.AppInfoResourceTransformer;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.DataSourceFactory;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.UserManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;

import de.communardo.confluence.plugins.userprofile.UppVelocityApi;

import java.beans.Introspector;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.ws.rs.core.Context;

import net.java.ao.EntityManager;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The example host: does the wiki host's part for the four add-ons. It fills the host stand-ins
 * (users, a space with a page, Active Objects on in-memory H2, the add-ons' i18n bundles, the User
 * Profile app), creates the add-ons' classes in a Spring context by constructor injection, runs the
 * upgrade task, schedules the sync job and serves the REST resources, servlets and macros on
 * 127.0.0.1.
 */
public class ExampleHost {

  /**
   * These plugin keys serve to install the plugins and to bind licence managers. The content
   * scheduler key gets the host-wide licence manager, and advanced search gets its own.
   */
  public static final String CONGRATS_KEY = "ch.ixdenor.confluence.plugins.congrats";
  public static final String ADVANCED_SEARCH_KEY = "ch.ixdenor.confluence.plugins.advanced-search";
  public static final String CONTENT_SCHEDULER_KEY = "ch.ixdenor.confluence.plugins.contentscheduler";
  public static final String USER_PROFILE_KEY = "de.communardo.confluence.plugins.userprofile";
  public static final String VERSION = "1.0.0";
  /**
   * Key of the only space created in the constructor, which holds the sample page.
   */
  public static final String SPACE_KEY = "DEMO";

  /**
   * Counts hosts created in this JVM, e.g. the first gets 1 and uses database example1 and
   * scheduler name example1.
   */
  private static final AtomicInteger INSTANCES = new AtomicInteger();

  /**
   * Beans are registered one by one in the constructor before refresh. The same context is then
   * handed to ContainerManager as the global bean factory.
   */
  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
  private final Server server;
  private final Scheduler scheduler;
  /**
   * The sample page, saved into the example space and given to the macro servlet as the page
   * macros render on.
   */
  private final Page page = new Page();

  public static void main(String[] args) throws Exception {
    // The port comes from the system property example.port, defaulting to 8090; 0 picks a free
    // port.
    ExampleHost host = start(Integer.getInteger("example.port", 8090));
    System.out.println("Example host serving on http://127.0.0.1:" + host.getPort());
    // join blocks main until Jetty stops, while the scheduler's thread keeps running.
    host.server.join();
  }

  /** Starts a host on 127.0.0.1; port 0 takes a free port. */
  public static ExampleHost start(int port) throws Exception {
    return new ExampleHost(port);
  }

  private ExampleHost(int port) throws Exception {
    int instance = INSTANCES.incrementAndGet();
    Settings settings = new Settings();
    settings.setEmailAddressVisibility("email.address.public");
    UserAccessor userAccessor = new UserAccessor();
    UserDetailsManager userDetailsManager = new UserDetailsManager();
    // Each user also gets position and birthday stored as string properties through the details
    // manager.
    addUser(userAccessor, userDetailsManager, "admin", "Ada Admin", "Europe/Zurich", "Administrator", "1980-02-29");
    addUser(userAccessor, userDetailsManager, "alice", "Alice Archer", "Europe/Berlin", "Developer", "1990-05-17");
    addUser(userAccessor, userDetailsManager, "bob", "Bob Baker", "America/New_York", "Designer", "1985-11-03");
    SpaceManager spaceManager = new SpaceManager();
    PageManager pageManager = new PageManager();
    page.setTitle("Welcome");
    // The space is created and attached before the save, so the page is stored inside it.
    page.setSpace(spaceManager.createSpace(SPACE_KEY, "Demo"));
    pageManager.saveContentEntity(page);
    // Each install registers a plugin key and name in the accessor, all with the shared VERSION.
    PluginAccessor pluginAccessor = new PluginAccessor();
    install(pluginAccessor, CONGRATS_KEY, "Congrats");
    install(pluginAccessor, ADVANCED_SEARCH_KEY, "Advanced Search");
    install(pluginAccessor, "ch.ixdenor.confluence.plugins.panelbox", "Panel Box");
    install(pluginAccessor, CONTENT_SCHEDULER_KEY, "Content Scheduler");
    install(pluginAccessor, "com.atlassian.confluence.plugins.confluence-email-resources", "Email Resources");
    install(pluginAccessor, USER_PROFILE_KEY, "User Profile");
    // The profile API, backed by the user details manager, is added to the Velocity context under
    // the name uppVelocityApi.
    MacroUtils.addVelocityContextItem("uppVelocityApi", new UppVelocityApi(userDetailsManager));

    SettingsManager settingsManager = new SettingsManager(settings);
    // Host services are registered under the bean names the add-on classes expect, which matters
    // because createAction wires by name. Each registration returns the one prebuilt instance.
    host("settingsManager", settingsManager);
    host("userAccessor", userAccessor);
    host("userDetailsManager", userDetailsManager);
    host("userManager", new UserManager(userAccessor));
    // Built with a set holding only the admin login. The space permission manager is layered on
    // top of it.
    PermissionManager permissionManager = new PermissionManager(Set.of("admin"));
    host("permissionManager", permissionManager);
    host("spacePermissionManager", new SpacePermissionManager(permissionManager));
    host("spaceManager", spaceManager);
    host("pageManager", pageManager);
    // A bean asking for contentEntityManager gets the same page manager.
    context.registerAlias("pageManager", "contentEntityManager");
    host("pluginAccessor", pluginAccessor);
    // This host-wide licence manager is bound to the content scheduler key; advanced search gets a
    // separate one further down.
    host("pluginLicenseManager", new PluginLicenseManager(CONTENT_SCHEDULER_KEY));
    host("i18nResolver", new I18nResolver(List.of("i18n/congrats", "i18n/advanced-search", "i18n/content-scheduler")));
    // Each host gets its own Active Objects over its own in-memory database.
    host("activeObjects", new ActiveObjects(entityManager(instance)));
    host("accessModeCompatService", new AccessModeCompatService());
    host("cacheManager", new CacheManager());
    host("eventPublisher", new EventPublisher());
    host("transactionTemplate", new TransactionTemplate());
    host("pageBuilderService", new PageBuilderService());
    host("soyTemplateRenderer", new SoyTemplateRenderer());
    host("xhtmlContent", new XhtmlContent());
    host("formatSettingsManager", new FormatSettingsManager());
    host("localeManager", new LocaleManager());
    host("timeZoneManager", new TimeZoneManager(userAccessor));
    host("webResourceUrlProvider", new WebResourceUrlProvider(settingsManager));
    host("dataSourceFactory", new DataSourceFactory(pluginAccessor));
    host("localNotificationService", new LocalNotificationService());
    host("bootstrapManager", new BootstrapManager("9012"));

    // Spring builds these classes through their constructors, resolving the parameters by type
    // against the host beans and each other.
    for (Class<?> type : List.of(CongratsCacheManager.class, CongratsManager.class, EventServiceImpl.class,
        FieldServiceImpl.class, FieldSyncConfigServiceImpl.class, CongratsMacro.class, CalendarResource.class,
        EventResource.class, FieldResource.class, FieldSyncResource.class, NotificationResource.class,
        CongratsDeleteListener.class, CongratsImportListener.class, CongratsMailListener.class,
        CongratsWorkboxListener.class, UpcSyncJob.class, InstallDefaultDataUpgradeTask.class,
        CqlCheckBoxMacro.class, CqlRadioButtonMacro.class, CqlFieldMacro.class, IconFontResource.class,
        UtilManager.class, SchedulerShadowService.class, ShortUrlService.class, ScheduledContentService.class)) {
      // The bean name is the simple name with its first letter lower-cased, e.g. CongratsMacro
      // becomes congratsMacro. Introspector leaves the name unchanged when its first two letters
      // are both capitals.
      context.registerBean(Introspector.decapitalize(type.getSimpleName()), type);
    }
    // Registered separately because its bean name is not the decapitalized class name.
    context.registerBean("upcFieldSyncService", UpcFieldSyncServiceImpl.class);
    // Built by hand so that it receives the advanced search licence manager rather than the
    // host-wide bean.
    context.registerBean("appInfoResourceTransformer", AppInfoResourceTransformer.class,
        () -> new AppInfoResourceTransformer(new PluginLicenseManager(ADVANCED_SEARCH_KEY), pluginAccessor));
    // refresh creates every registered singleton and resolves constructor dependencies here, so a
    // missing host service fails the start.
    context.refresh();
    // Lets code that looks beans up through ContainerManager find this context's beans.
    ContainerManager.setBeanFactory(context);
    // Default data is installed after the beans exist and before the server can take any request.
    getBean(InstallDefaultDataUpgradeTask.class).doUpgrade();

    // The server binds to the loopback interface. With port 0, the real port is read from the
    // connector later.
    server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler web = new ServletContextHandler();
    // The sign-in filter runs on every plain request before any servlet, the REST servlets
    // included.
    web.addFilter(new FilterHolder(new SignInFilter(userAccessor)), "/*", EnumSet.of(DispatcherType.REQUEST));
    // Each REST servlet is a separate Jersey application serving the Spring-built resource
    // instances.
    web.addServlet(new ServletHolder(jersey(CalendarResource.class, EventResource.class, FieldResource.class,
        FieldSyncResource.class, NotificationResource.class)), "/rest/congrats/1.0/*");
    web.addServlet(new ServletHolder(jersey(IconFontResource.class)), "/rest/panelbox/1.0/*");
    web.addServlet(new ServletHolder(new ch.ixdenor.confluence.plugins.advancedsearch.servlets.GettingStartedHttpServlet()),
        "/plugins/servlet/advanced-search/getting-started");
    web.addServlet(new ServletHolder(new ch.ixdenor.confluence.plugins.congrats.servlets.GettingStartedHttpServlet()),
        "/plugins/servlet/congrats/getting-started");
    // Macros are served by name under /macro/ and all render against the sample page.
    web.addServlet(new ServletHolder(new MacroServlet(page, Map.of("congrats", getBean(CongratsMacro.class),
        "cql-checkbox", getBean(CqlCheckBoxMacro.class), "cql-radiobutton", getBean(CqlRadioButtonMacro.class),
        "cql-field", getBean(CqlFieldMacro.class)))), "/macro/*");
    server.setHandler(web);
    server.start();
    // The base URL needs the bound port, so it can only be set once the server has started.
    settings.setBaseUrl("http://127.0.0.1:" + getPort());

    Properties quartz = new Properties();
    // Quartz's factory reuses an existing scheduler of the same name, so each host needs its own
    // name or a second host would get the first host's scheduler.
    quartz.setProperty("org.quartz.scheduler.instanceName", "example" + instance);
    // One worker thread suffices for the single job.
    quartz.setProperty("org.quartz.threadPool.threadCount", "1");
    quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
    scheduler = new StdSchedulerFactory(quartz).getScheduler();
    // Quartz asks this factory for each job instance, so every run gets the Spring-built sync job
    // with its dependencies.
    scheduler.setJobFactory((bundle, owner) -> getBean(UpcSyncJob.class));
    // The first run comes one hour after start, then hourly; 3600_000 ms is 60 × 60 × 1000.
    scheduler.scheduleJob(JobBuilder.newJob(UpcSyncJob.class).build(), TriggerBuilder.newTrigger()
        .startAt(new Date(System.currentTimeMillis() + 3600_000L)).withSchedule(SimpleScheduleBuilder.repeatHourlyForever()).build());
    scheduler.start();
  }

  private static void addUser(UserAccessor userAccessor, UserDetailsManager details, String name, String fullName,
      String timeZone, String position, String birthday) {
    // The e-mail address and avatar path are both derived from the login name.
    ConfluenceUser user = userAccessor.addUser(name, fullName, name + "@example.org", TimeZone.getTimeZone(timeZone),
        "/images/icons/profilepics/" + name + ".png");
    details.setStringProperty(user, "position", position);
    details.setStringProperty(user, "birthday", birthday);
  }

  private static void install(PluginAccessor pluginAccessor, String key, String name) {
    pluginAccessor.install(new Plugin(key, name, new PluginInformation(VERSION)));
  }

  @SuppressWarnings("unchecked")
  private <T> void host(String name, T service) {
    // The cast registers the bean under its runtime class, so lookups by concrete type find it.
    // The supplier hands back the already built instance.
    context.registerBean(name, (Class<T>) service.getClass(), () -> service);
  }

  private static EntityManager entityManager(int instance) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; without it H2
    // drops the database when the last connection closes. Names go upper case with underscores,
    // unless a Table annotation gives the table name.
    EntityManager entityManager = EntityManagerBuilder.url("jdbc:h2:mem:example" + instance + ";DB_CLOSE_DELAY=-1")
        .username("sa").password("").none()
        .tableNameConverter(new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER)))
        .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER)).build();
    // migrate creates or updates the table of each listed entity, so an entity left off this list
    // gets no table.
    entityManager.migrate(FieldEntity.class, FieldValueEntity.class, EventEntity.class, NotificationEntity.class,
        FieldSyncConfigEntity.class, ScheduledContent.class, ShortUrl.class);
    return entityManager;
  }

  @SuppressWarnings("unchecked")
  private ServletContainer jersey(Class<?>... resources) {
    DefaultResourceConfig config = new DefaultResourceConfig();
    // WADL generation is turned off for these applications.
    config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
    for (Class<?> resource : resources) {
      // Adding the Spring beans as singletons makes Jersey serve those instances instead of
      // creating its own.
      config.getSingletons().add(getBean(resource));
    }
    // Gives the resources JSON reading and writing, including JAXB-annotated models.
    config.getSingletons().add(new JacksonJaxbJsonProvider());
    // The anonymous subclass keeps the provider's generic types at runtime. It injects one shared
    // AuthenticationContext wherever @Context asks for that type.
    config.getSingletons().add(new SingletonTypeInjectableProvider<Context, AuthenticationContext>(
        AuthenticationContext.class, new AuthenticationContext()) {
    });
    // Adds the 401 check for resources and methods without AnonymousAllowed.
    config.getResourceFilterFactories().add(new AnonymousAllowedFilterFactory());
    return new ServletContainer(config);
  }

  public int getPort() {
    // The first connector is the one created from the address. getLocalPort gives the port
    // actually bound, which differs from the requested one when port 0 was asked for.
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** The page of the example space. */
  public Page getPage() {
    return page;
  }

  public <T> T getBean(Class<T> type) {
    // Lookup by type, which fails when no bean or more than one bean matches.
    return context.getBean(type);
  }

  /** Creates an action as the host does: a new instance whose services are set by name. */
  @SuppressWarnings("unchecked")
  public <T> T createAction(Class<T> type) {
    // Autowiring by name sets each writable property from the bean of that name, e.g.
    // setAccessModeCompatService receives accessModeCompatService. With dependency checking off,
    // properties with no matching bean stay unset.
    return (T) context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
  }

  public void stop() throws Exception {
    // The scheduler stops before the server, and the context closes last so its beans outlive
    // both.
    scheduler.shutdown();
    server.stop();
    context.close();
  }
}
