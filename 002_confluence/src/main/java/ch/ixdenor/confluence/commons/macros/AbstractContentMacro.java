/*
 * Renders a list of blog posts, pages or both, found by a search built from the macro parameters,
 * through a Velocity template that a subclass supplies. A storage-format call sets a per-thread
 * mobile flag and passes to the legacy overload. That overload builds a fresh date formatter,
 * requires a page context and passes to the main execute. The main execute combines content type,
 * labels, time range, spaces, authors and a custom query into one boolean query, runs it with
 * permission filters over a window of maxResults + 1, and renders each post's body, excerpt or
 * nothing. It then fills the Velocity context, and subclasses add their own entries last.
 * formatBlogDate reads the date formatter that the legacy execute stores on the instance, so it
 * works only after an execute has run.
 */
package ch.ixdenor.confluence.commons.macros;

import bucket.core.actions.PaginationSupport;

import ch.ixdenor.confluence.commons.MacroUtilities;
import ch.ixdenor.confluence.commons.StorageFormatUtils;
import ch.ixdenor.confluence.commons.macros.params.AuthorParameter;
import ch.ixdenor.confluence.commons.macros.params.SpaceKeyQueryParameter;
import ch.ixdenor.confluence.commons.search.SearchQueryParser;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.params.MaxResultsParameter;
import com.atlassian.confluence.macro.params.ParameterException;
import com.atlassian.confluence.macro.params.SearchSortParameter;
import com.atlassian.confluence.macro.query.BooleanQueryFactory;
import com.atlassian.confluence.macro.query.InclusionCriteria;
import com.atlassian.confluence.macro.query.params.LabelParameter;
import com.atlassian.confluence.renderer.ContentIncludeStack;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.ResultFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.CreatorQuery;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;
import com.opensymphony.webwork.ServletActionContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base for content-listing macros that works both as a storage-format Macro and as a legacy
 * BaseMacro; subclasses supply the error label, the Velocity template path and any extra context
 * entries.
 */
@Deprecated
public abstract class AbstractContentMacro extends BaseMacro implements Macro {
	/**
	 * Used when thumbnailHeight or thumbnailWidth is absent; both are passed straight to the
	 * template.
	 */
	protected static final Integer DEFAULT_IMAGE_MAX_HEIGHT = Integer.valueOf(100);
	protected static final Integer DEFAULT_IMAGE_MAX_WIDTH = Integer.valueOf(150);
    /**
     * Only "any" and "all" are accepted, case-insensitively; a missing or empty value means any,
     * and any other value yields an error box.
     */
    protected static final String MATCH_LABELS = "match-labels";
    protected static final String MATCH_LABELS_ANY = "any";
    protected static final String MATCH_LABELS_ALL = "all";

    /**
     * Values of the "content" parameter; getContent renders the whole body for "entire", nothing
     * for "titles", and an excerpt for any other value.
     */
    protected static final String CONTENT_EXCERPTS = "excerpts";
    protected static final String CONTENT_ENTIRE = "entire";
    protected static final String CONTENT = "content";
    protected static final String CONTENT_TITLES = "titles";

    /**
     * Holds a duration string; only content created between now minus that duration and now is
     * listed.
     */
    protected static final String TIME = "time";
    protected static final String EXCLUDE_LABELS = "excludeLabels";
    protected static final String MUST_HAVE_LABELS = "mustHaveLabels";
    /**
     * An explicit startOffset parameter wins over the startIndex read from the request.
     */
    protected static final String START_OFFSET = "startOffset";
    protected static final String SPACES = "spaces";
    protected static final String START_INDEX = "startIndex";
    /**
     * A contentSource value other than page or pageblog selects blog posts only.
     */
    protected static final String CONTENT_SOURCE = "contentSource";
    protected static final String CONTENT_SOURCE_BLOG = "blog";
    protected static final String CONTENT_SOURCE_PAGE = "page";
    protected static final String CONTENT_SOURCE_PAGE_AND_BLOG = "pageblog";

    protected static final String CSS_CLASSNAME = "className";
    protected static final String DATEFORMAT = "dateformat";
    protected static final String USE_PAGINATION = "usepagination";
    
    protected static final String PARAM_THUMBNAIL_LABEL = "thumbnailLabel";

    protected static final String PARAM_THUMBNAIL_MAX_WIDTH = "thumbnailWidth";
    protected static final String PARAM_THUMBNAIL_MAX_HEIGHT = "thumbnailHeight";
    protected static final String PARAM_FALLBACK_TYPE = "thumbnailType";
    
    /**
     * Fallback types read by getContentThumbnail when no labelled thumbnail is found; an
     * unrecognised value behaves like firstAttachment.
     */
    protected static final String THUMBNAIL_FALLBACK_NONE = "noFallback";
    protected static final String THUMBNAIL_FALLBACK_FIRSTATTACHMENT = "firstAttachment";
    protected static final String THUMBNAIL_FALLBACK_SPACELOGO_CUSTOM = "spaceLogoIfCustom";
    protected static final String THUMBNAIL_FALLBACK_FIRSTATTACHMENT_SPACELOGO_CUSTOM = "firstAttachmentOrspaceLogoIfCustom";
    protected static final String THUMBNAIL_FALLBACK_SPACELOGO_ALL = "spaceLogo";
    
    protected static final String PARAM_LUCENE_QUERY = "luceneQuery";

    @Deprecated
    protected static final String PARAM_SHOW_FIRST_THUMBNAIL_FALLBACK = "showFirstThumbnailFallback";


    /**
     * Names the i18n key whose text is shown when there are no results; it is resolved only while
     * showNoEntriesMessage is true.
     */
    protected static final String PARAM_NO_ENTRIES = "noEntriesMessageI18n";
    
    protected static final String DEFAULT_MESSAGE_NO_ENTRIES = "net.getunik.confluence.skin.core.gu-blog-posts.error.no.content.found";
    protected static final String PARAM_SHOW_NO_ENTRIES = "showNoEntriesMessage";
    
    /**
     * Character count beyond which a generated plain-text excerpt is cut and given an ellipsis.
     */
    protected static final Integer EXCERPT_LENGTH = 500;
    /**
     * Kept as a string because MaxResultsParameter parses its default the same way as a user
     * value.
     */
    protected static final String DEFAULT_MAX_RESULTS = "10";
    /**
     * Given as the default to SpaceKeyQueryParameter when the spaces parameter is absent.
     */
    protected static final String DEFAULT_SPACE_KEY = "@self";

    protected Logger log = Logger.getLogger(AbstractContentMacro.class);
    protected final HttpContext httpContext;
    protected final XhtmlContent xhtmlContent;
    protected final FormatSettingsManager formatSettingsManager;
    protected final LocaleManager localeManager;
    protected final SearchManager searchManager;
    protected final Renderer viewRenderer;
    protected final I18nResolver i18nResolver;
    protected final SpaceManager spaceManager;
    protected final NetworkService networkService;

    /**
     * Per-thread flag that defaults to false, so renders that enter through the legacy overload
     * read false.
     */
    private final ThreadLocal<Boolean> isMobileDevice = ThreadLocal.withInitial(() -> false);

    /**
     * Replaced on every legacy execute with the global time zone, then read by formatBlogDate
     * during template rendering.
     */
    private DateFormatter dateFormatter;

    /**
     * Stores the injected collaborators without checks; no other state is set here.
     */
    protected AbstractContentMacro(
            HttpContext httpContext,
            XhtmlContent xhtmlContent,
            FormatSettingsManager formatSettingsManager,
            LocaleManager localeManager,
            SearchManager searchManager,
            Renderer viewRenderer,
            I18nResolver i18nResolver,
            SpaceManager spaceManager,
            NetworkService networkService) {
        this.httpContext = httpContext;
        this.xhtmlContent = xhtmlContent;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.searchManager = searchManager;
        this.viewRenderer = viewRenderer;
        this.i18nResolver = i18nResolver;
        this.spaceManager = spaceManager;
        this.networkService = networkService;
    }

    /**
     * Together with hasBody returning false, both macro APIs agree that the macro takes no body.
     */
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    /**
     * Reflects the value set by the most recent storage-format execute on the current thread.
     */
    protected boolean isMobileDevice() {
        return isMobileDevice.get();
    }

    /**
     * Storage-format entry point; it adapts to the legacy path and turns its MacroException into a
     * MacroExecutionException.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            // The mobile flag is kept per thread and set on each call, before the rendering that
            // reads it, so concurrent renders do not see each other's flag.
            isMobileDevice.set(MacroUtilities.isMobileView(context));

            // Passes the page context, so the instanceof check in the legacy overload always
            // succeeds on this path.
            return execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
    	// Runs before the page-context check, so even a call that is rejected replaces the
    	// formatter.
    	dateFormatter = new DateFormatter(GeneralUtil.getGlobalSettings().getTimeZone(), formatSettingsManager, localeManager);
    	
        // MacroExecutionContext needs a PageContext, so any other render context is refused with
        // an exception.
        if (!(renderContext instanceof PageContext))
            throw new MacroException("This macro can't be used outside of page context!");
        else
            return execute(new MacroExecutionContext(params, body, (PageContext) renderContext));
    }

    /**
     * Builds and runs the search, then renders the template; every invalid parameter returns a
     * formatted error box instead of throwing.
     */
    public String execute(MacroExecutionContext ctx) throws MacroException {
    	
        Map<String, String> params = ctx.getParams();
        boolean popRequired = false;
        
        LabelParameter labelParam = new LabelParameter();
        // With validation on, unknown labels surface as a ParameterException, which is caught
        // below and shown as an error.
        labelParam.setValidate(true);

       
        SpaceKeyQueryParameter spaceKeyParam = new SpaceKeyQueryParameter();
        spaceKeyParam.setValidate(true);

        AuthorParameter authorParam = new AuthorParameter(networkService);
        
        MaxResultsParameter maxResultsParam = new MaxResultsParameter();

        SearchSortParameter sortParam = new SearchSortParameter();

        // Top-level conjunction; each criterion below is added as a must clause, or a must-not
        // clause for excluded labels.
        BooleanQueryFactory query = new BooleanQueryFactory();
        
        // page, pageblog or blog (default)
        String contentSource = MacroUtilities.getStringParameter(params, CONTENT_SOURCE, CONTENT_SOURCE_BLOG);

        // The switch matches case-sensitively: "pageblog" adds one must clause whose two should
        // parts accept either type, while "Page" falls to the default and selects blogs.
        switch (contentSource) {
        case CONTENT_SOURCE_PAGE_AND_BLOG:
                    BooleanQueryFactory contentTypeQuery = new BooleanQueryFactory();
                    contentTypeQuery.addShould(new ContentTypeQuery(ContentTypeEnum.BLOG));
                    contentTypeQuery.addShould(new ContentTypeQuery(ContentTypeEnum.PAGE));
                    query.addMust(contentTypeQuery);
                    break;
                case CONTENT_SOURCE_PAGE:
                	query.addMust(new ContentTypeQuery(ContentTypeEnum.PAGE));
                	break;
                default:
                	query.addMust(new ContentTypeQuery(ContentTypeEnum.BLOG));
                	break;
        }
        
        // newest first unless a sort parameter is given
        SearchSort sort = new CreatedSort(SearchSort.Order.DESCENDING);

        try {

            // Merge labels
            String labelFilterMode = params.getOrDefault(MATCH_LABELS, "");
            if (labelFilterMode.equalsIgnoreCase(MATCH_LABELS_ALL)) {
            	labelParam.setDefaultInclusionCriteria(InclusionCriteria.ALL);
            } else {
            	labelParam.setDefaultInclusionCriteria(InclusionCriteria.ANY);

                if (labelFilterMode.length() > 0 && !labelFilterMode.equalsIgnoreCase(MATCH_LABELS_ANY))
                    return StorageFormatUtils.formatError(
                            xhtmlContent,
                            i18nResolver.getText(getClass().getName()),
                            i18nResolver.getText("blogposts.error.invalid-label-filter", new String[]{
                                    MATCH_LABELS_ALL,
                                    MATCH_LABELS_ANY
                            })
                    );
            }

            BooleanQueryFactory labelQuery;
            try {
                // Returns null when no labels are given, in which case no label clause is added.
                labelQuery = (BooleanQueryFactory) labelParam.findValue(ctx);
            } catch (ParameterException e) {
                return StorageFormatUtils.formatError(
                        xhtmlContent,
                        i18nResolver.getText(getClass().getName()),
                        e.getMessage()
                );
            }
            if (labelQuery != null)
                query.addMust(labelQuery.toBooleanQuery());


            // Exclude labels ('excludeLabels')
            String[] excludeLabelStrings = params.containsKey(EXCLUDE_LABELS) ? params.get(EXCLUDE_LABELS).split(",") : null;
            if (excludeLabelStrings != null) {
                for (String excludeLabel : excludeLabelStrings) {
                    query.addMustNot(new LabelQuery(excludeLabel.trim().toLowerCase()));
                }
            }

            // Must have labels ('mustHaveLabels')
            String[] mustHaveLabels = params.containsKey(MUST_HAVE_LABELS) ? params.get(MUST_HAVE_LABELS).split(",") : null;
            if (mustHaveLabels != null) {
                for (String mustHaveLabel : mustHaveLabels) {
                    query.addMust(new LabelQuery(mustHaveLabel.trim().toLowerCase()));
                }
            }

            // Lets the first unnamed macro parameter act as the maximum.
            maxResultsParam.addParameterAlias("0"); // Also accept the first unnamed parameter
            maxResultsParam.setDefaultValue(DEFAULT_MAX_RESULTS); // Return 10 results by default
            int maxResults;
            try {
                // The parameter object yields an Integer that is unboxed here; a value it cannot
                // parse raises ParameterException.
                maxResults = (Integer) maxResultsParam.findValue(ctx);
            }
            catch (ParameterException pe){
            	return StorageFormatUtils.formatError(
            			xhtmlContent,
            			i18nResolver.getText(getClass().getName()),
            			i18nResolver.getText("blogposts.error.invalid-max-posts", new String[] {
            					StringEscapeUtils.escapeHtml(params.get("max"))
            			})
            	);
            }
            
            // Sorting parameters
            try {
            	SearchSort paramSearchSort = (SearchSort) sortParam.findValue(ctx);

                if (paramSearchSort != null) {
                    // The default newest-created-first order is kept only when no sort parameter
                    // yields a value.
                    sort = paramSearchSort;
                }
            } catch (ParameterException pe) {
                return StorageFormatUtils.formatError(
                        xhtmlContent,
                        i18nResolver.getText(getClass().getName()),
                        i18nResolver.getText("blogposts.error.parse-reverse-or-sort-param")
                );
            }

            // 'time' param
            String time = params.get(TIME);
            if (StringUtils.isNotBlank(time)) {
                try {
                    // The duration is treated as seconds, as the multiplication by 1000 shows;
                    // 3600 gives a range starting one hour before now, inclusive at both ends, on
                    // the creation date.
                    final long duration = DateUtils.getDuration(time);
                    Date now = new Date();
                    final Date then = new Date(now.getTime() - (duration * 1000));
                    query.addMust(new DateRangeQuery(then, now, true, true, DateRangeQuery.DateRangeQueryType.CREATED));
                } catch (InvalidDurationException e) {
                    return StorageFormatUtils.formatError(
                            xhtmlContent,
                            i18nResolver.getText(getClass().getName()),
                            i18nResolver.getText("blogposts.error.invalid-time-format", new String[]{
                                    StringEscapeUtils.escapeHtml(time)
                            })
                    );
                }
            }

            spaceKeyParam.setDefaultValue(DEFAULT_SPACE_KEY);
            // With the @self default, a space clause can be produced even when the spaces
            // parameter is missing.
            BooleanQueryFactory spaceKeyQuery = (BooleanQueryFactory) spaceKeyParam.findValue(ctx);
            if (spaceKeyQuery != null){
            	query.addMust(spaceKeyQuery.toBooleanQuery());
            }

            
            Set<String> authors = (Set<String>) authorParam.findValue(ctx);
            // Authors are ORed inside one must clause, so a post by any listed author matches; an
            // empty set adds nothing.
            if (!authors.isEmpty())
            {
                BooleanQueryFactory authorQueryFactory = new BooleanQueryFactory();
                for (String author : authors) {
                    authorQueryFactory.addShould(new CreatorQuery(author));
                }
                
                query.addMust(authorQueryFactory.toBooleanQuery());

            }

            // Appended last, so a custom query narrows the result further and cannot widen it.
            addCustomLuceneQuery(ctx, query);
            
            Integer startOffset = 0;
            if (MacroUtilities.getBooleanParameter(params, USE_PAGINATION, false)) {
                // The request is read only when pagination is on and a request exists. An empty
                // startIndex passes commons-lang isNumeric but fails parsing, as does a value too
                // large for an int, and the catch then keeps 0; signs are rejected by isNumeric.
                if (ServletActionContext.getRequest() != null
                        && StringUtils.isNumeric(ServletActionContext.getRequest().getParameter(START_INDEX))) {
                    try {
                        startOffset = new Integer(ServletActionContext.getRequest().getParameter(START_INDEX));
                    } catch (Exception ex) {
                    }
                }
            }
            // Uses the value computed above as the default, so a startOffset macro parameter
            // overrides the request's startIndex.
            startOffset = MacroUtilities.getIntegerParameter(params, START_OFFSET, startOffset);

            // Asks for one item beyond the page to detect a following page; with max 10 and offset
            // 20 it returns up to 11 hits, starting from the 21st.
            ResultFilter resultFilter = new SubsetResultFilter(startOffset, maxResults + 1);
            // Results are limited to what the current user may see under both space permissions
            // and site search permission.
            ISearch search = new ContentSearch(query.toBooleanQuery(), sort, SpacePermissionsSearchFilter.getInstance().and(SiteSearchPermissionsSearchFilter.getInstance()), resultFilter);

            SearchResults searchResults = searchManager.search(search);
            // The list is a mutable copy, which the removal of the surplus item below depends on.
            List<ContentEntityObject> results = findBlogPosts(searchResults);

            // The subset filter removes stuff before and after, we have maxResults + 1 items.
            // That means: If we have less than maxResults + 1 items, we have the end of the list.
            boolean hasMore = results.size() > maxResults;
            
            if (hasMore) {
            	// Drops the probe item so the template receives at most maxResults posts.
            	results.remove(results.size() - 1); // Remove last item
            }

            final Map<String, Object> velocityContextMap = defaultVelocityContext(ctx);

            // Defaults to excerpts; the same value decides the rendering in getContent and is
            // exposed to the template as contentType.
            final String contents = MacroUtilities.getStringParameter(params, CONTENT, CONTENT_EXCERPTS);
            velocityContextMap.put("posts", toPostHtmlTuple(results, contents));
            velocityContextMap.put("contentType", contents);
            velocityContextMap.put("max", maxResults);
            velocityContextMap.put("hasMore",hasMore);
            velocityContextMap.put("startOffset", startOffset);
            /**
             * Add data for pagination to the context
             */
            if (MacroUtilities.getBooleanParameter(params, USE_PAGINATION, false)) {
                PaginationSupport paginationSupport = new PaginationSupport(maxResults);
                paginationSupport.setStartIndex(startOffset);
                // The total comes from the unfiltered result count, before the subset window, so
                // page links cover all hits.
                paginationSupport.setTotal(searchResults.getUnfilteredResultsCount());
                velocityContextMap.put("paginationSupport", paginationSupport);

                // Without a request, as in an export, the query string counts as blank.
                final String queryString = httpContext.getRequest() != null ? httpContext.getRequest().getQueryString() : null;
                // With no usable query string the template builds links from a bare "?".
                if (StringUtils.isBlank(queryString)) {
                    velocityContextMap.put("paginationURL", "?");
                } else {
                    // Strip the startIndex parameter so the template can append a new one
                    String paginationURL = encodeQueryString(queryString.replaceFirst("([^|?&;]*)startIndex=.*?($|[&;])", ""));
                    if (StringUtils.isNotBlank(paginationURL)) {
                        paginationURL += "&";
                    }
                    velocityContextMap.put("paginationURL", "?" + paginationURL);
                }
            }
            /**
             * End pagination
             */
            velocityContextMap.put( DATEFORMAT, MacroUtilities.getStringParameter( params, DATEFORMAT, "date" ) );
            // The count refers to the whole list, so it is shifted by the offset: 5 with offset 3
            // gives 2, and with offset 10 it is clamped to 0. The default -1 and a 0 pass through
            // unchanged.
            int numWithExcerpt = MacroUtilities.getIntegerParameter(params, "numWithExcerpt", -1);
            if (numWithExcerpt > 0) {
            	numWithExcerpt = numWithExcerpt - startOffset;
            	if (numWithExcerpt < 0) {
            		numWithExcerpt = 0;
            	}
            }
            velocityContextMap.put("numWithExcerpt", numWithExcerpt);
            
            // An empty or missing spaces parameter shows the current page's space key to the
            // template.
            if (StringUtils.isEmpty(params.get("spaces"))) {
                velocityContextMap.put("spaces", ctx.getPageContext().getSpaceKey());
            } else {
                velocityContextMap.put("spaces", params.get("spaces"));
            }

            velocityContextMap.put("className", params.get("className"));

            // Called after all base entries are set, so a subclass can overwrite any of them.
            enhanceVelocityContext(ctx, velocityContextMap);

            // The rendered template has its first paragraph tags stripped so the inline output
            // does not open with an extra paragraph.
            return MacroUtilities.stripFirstParagraphTags(VelocityUtils.getRenderedTemplate(getVelocityTemplate(), velocityContextMap));
        } catch (Exception e) {
            log.error("Error in gu-blog-post", e);

            return StorageFormatUtils.formatError(
                    xhtmlContent,
                    i18nResolver.getText(getMacroLabel()),
                    e.getMessage()
            );
        } finally {
            if (popRequired)
                ContentIncludeStack.pop();
        }

    }

    /**
     * Percent-encodes the UTF-8 bytes of the query string, except letters, digits and the listed
     * delimiters. "%" is kept, so existing escapes pass through unchanged, while a space becomes
     * "%20" and "ü" becomes "%C3%BC".
     */
    private static String encodeQueryString(String query) {
        StringBuilder sb = new StringBuilder(query.length());
        for (byte b : query.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes the byte unsigned; bytes of multi-byte characters map to chars of 0x80
            // and above, which fail every test and are always escaped.
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~%&=+;,/:@".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Reads luceneQuery (default ""), passes it through SearchQueryParser with a default Velocity
     * context, and adds the parsed query as a must clause only when one is returned.
     */
    private void addCustomLuceneQuery(MacroExecutionContext ctx, BooleanQueryFactory query) throws Exception {
        String luceneQuery = MacroUtilities.getStringParameter(ctx.getParams(), PARAM_LUCENE_QUERY, "");

        Map<String, Object> context = MacroUtilities.defaultVelocityContext(ctx);
        luceneQuery = SearchQueryParser.doUPCQueryIntegration(context, luceneQuery);

        final SearchQuery parsedQuery = SearchQueryParser.getQuery(context, luceneQuery);
        if (parsedQuery != null) {
            query.addMust(parsedQuery);
        }
    }

    /**
     * Public, so the template can call it through actionMacro. A thumbnail found by label comes
     * first, then the fallback chosen by thumbnailType; a found thumbnail that is not valid still
     * yields null.
     */
    public ContentThumbnail getContentThumbnail(ContentEntityObject ceo, Map<String, String> macroParams) {
    	String fallbackType = MacroUtilities.getStringParameter(macroParams, PARAM_FALLBACK_TYPE, THUMBNAIL_FALLBACK_FIRSTATTACHMENT);
    	String thumbnailLabels = MacroUtilities.getStringParameter(macroParams, PARAM_THUMBNAIL_LABEL, "");

        ContentThumbnail contentThumbnail = ContentThumbnail.getContentThumbnailByLabel(ceo, thumbnailLabels);
        
        // Fallbacks are tried only when no labelled thumbnail was found.
        if (contentThumbnail == null && fallbackType != null) {

        	switch (fallbackType) {
        	case THUMBNAIL_FALLBACK_NONE:
        		break;
        	case THUMBNAIL_FALLBACK_SPACELOGO_CUSTOM:
        		contentThumbnail = ContentThumbnail.getSpaceLogoContentThumbnailIfCustom(ceo, spaceManager);
        		break;
        	case THUMBNAIL_FALLBACK_SPACELOGO_ALL:
        		contentThumbnail = ContentThumbnail.getSpaceLogoContentThumbnail(ceo, spaceManager);
        		break;
        	// Tries the first attachment, then the space logo only if it is custom.
        	case THUMBNAIL_FALLBACK_FIRSTATTACHMENT_SPACELOGO_CUSTOM:
        		contentThumbnail = ContentThumbnail.getFirstContentThumbnail(ceo);
        		if (contentThumbnail == null) {
        			contentThumbnail = ContentThumbnail.getSpaceLogoContentThumbnailIfCustom(ceo, spaceManager);
        		}
        		break;
        	// Covers firstAttachment, the default, and any unknown type.
        	default:
        		contentThumbnail = ContentThumbnail.getFirstContentThumbnail(ceo);
        		break;
        	}
        }

        if (contentThumbnail != null && contentThumbnail.isValid()) {
            return contentThumbnail;
        }
        
        return null;
    }

    /**
     * "date", "datetime" and "datefull" pick a formatter method; null or any other value uses the
     * blog date format. It relies on the formatter set by the legacy execute.
     */
    public String formatBlogDate(final Date date, final String dateformatType) {
    	if (null != dateformatType) {
    		switch(dateformatType) {
    		case "date":
    			return dateFormatter.format(date);
    		case "datetime":
    			return dateFormatter.formatDateTime(date);
    		case "datefull":
    			return dateFormatter.formatDateFull(date);
    		}
    	}
    	
    	return dateFormatter.formatBlogDate(date);
    }

    /**
     * Each post is pushed onto ContentIncludeStack only while it renders, with its own page
     * context, and popped in the finally block even if rendering throws.
     */
    private List<PostHtmlTuple> toPostHtmlTuple(List<ContentEntityObject> blogPosts, String contentType) {
        List<PostHtmlTuple> list = new ArrayList<PostHtmlTuple>(blogPosts.size());

        for (ContentEntityObject post : blogPosts) {
            ContentIncludeStack.push(post);
            try {
                String excerpt = getContent(post, contentType);

                String renderedHtml  = viewRenderer.render(excerpt, new DefaultConversionContext(post.toPageContext()));

                // Without DOTALL the greedy pattern matches within one line, from the first error
                // div to the last closing div on that line; when it matches, only that fragment is
                // kept instead of the full HTML.
                Pattern htmlErrorString = Pattern.compile("<div class=\"error\">.*</div>");
                Matcher match = htmlErrorString.matcher(renderedHtml);
                boolean hasError = match.find();
                boolean trimmedtext = false;
                if (hasError) {
                	list.add(new PostHtmlTuple(post, match.group(0), trimmedtext, i18nResolver));
                } else {
                	list.add(new PostHtmlTuple(post, renderedHtml, trimmedtext, i18nResolver));
                }
                
            } finally {
                ContentIncludeStack.pop();
            }
        }

        return list;
    }

    /**
     * Returns the storage body for "entire", "" for "titles", and null for a null content type.
     * Otherwise it uses the post's excerpt, or if that is blank, the plain text of the body,
     * HTML-encoded.
     */
    private String getContent(ContentEntityObject post, String contentType) {
        String excerpt = null;
        if (null != contentType) {
            switch(contentType) {
            case "entire":
                excerpt = post.getBodyAsString();
                break;
            case "titles":
                excerpt = "";
                break;
            default:
                ExcerptHelper excerptHelper = (ExcerptHelper)ContainerManager.getComponent("excerptHelper");
                if (excerptHelper == null) {
                    log.warn("ExcerptHelper is null");
                }
                excerpt = excerptHelper.getExcerpt(post);
                if (StringUtils.isBlank(excerpt)) {
                    excerpt = excerptHelper.getText(post.getBodyAsString());
                    // Text of 800 characters is cut by trimToEndingChar within the first 500,
                    // encoded, and ends with the &hellip; entity; shorter text is only encoded.
                    if (excerpt.length() > EXCERPT_LENGTH) {
                        excerpt = GeneralUtil.htmlEncode(TextUtils.trimToEndingChar(excerpt, EXCERPT_LENGTH)) + "&hellip;";
                    } else {
                        excerpt = GeneralUtil.htmlEncode(excerpt);
                    }
                }
                break;
            }
        }
        return excerpt;
    }


    /**
     * Converts hits to the latest versions of their entities and casts each to
     * ContentEntityObject; Lists.newArrayList copies the lazy transformed view into a list that
     * can be modified.
     */
    @SuppressWarnings("unchecked")
	private List<ContentEntityObject> findBlogPosts(SearchResults searchResults) {
    	return Lists.newArrayList(Collections2.transform(searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.LATEST_VERSION), new Function<Searchable, ContentEntityObject>() {
    		@Override
    		public ContentEntityObject apply(Searchable entity) {
    			return (ContentEntityObject) entity;
    		}
    	}));
    }

    /**
     * Builds the context shared by all subclasses. Display flags default to false, except
     * showSpace and showFirstThumbnailFallback, which default to true; visibleLabelsCount defaults
     * to 10.
     */
    public Map<String, Object> defaultVelocityContext(MacroExecutionContext ctx) throws MacroException {
        Map<String, String> params = ctx.getParams();

        Map<String, Object> velocityContextMap = MacroUtilities.defaultVelocityContextWithDateFormatter(ctx, formatSettingsManager, localeManager);

        // Passing this instance lets the template call its public methods, such as formatBlogDate
        // and getContentThumbnail.
        velocityContextMap.put("actionMacro", this);
        velocityContextMap.put(CSS_CLASSNAME, MacroUtilities.getStringParameter(params, CSS_CLASSNAME, ""));
        velocityContextMap.put("titleCSS", MacroUtilities.getStringParameter(params, "titleCSS", ""));
        velocityContextMap.put("moreLink", MacroUtilities.getBooleanParameter(params, "moreLink", false));
        velocityContextMap.put("moreLinkInText", MacroUtilities.getBooleanParameter(params, "moreLinkInText", false));
        velocityContextMap.put("showEditLink", MacroUtilities.getBooleanParameter(params, "showEditLink", false));
        velocityContextMap.put("showIconBlock", MacroUtilities.getBooleanParameter(params, "showIconBlock", false));
        velocityContextMap.put("showAuthorName", MacroUtilities.getBooleanParameter(params, "showAuthorName", false));
        velocityContextMap.put("visibleLabelsCount", MacroUtilities.getIntegerParameter(params, "visibleLabelsCount", 10));
        velocityContextMap.put("showComments", MacroUtilities.getBooleanParameter(params, "showComments", false));
        velocityContextMap.put("showLabels", MacroUtilities.getBooleanParameter(params, "showLabels", false));

        velocityContextMap.put("thumbnailHeight", MacroUtilities.getIntegerParameter(params, PARAM_THUMBNAIL_MAX_HEIGHT, DEFAULT_IMAGE_MAX_HEIGHT));
        velocityContextMap.put("thumbnailWidth", MacroUtilities.getIntegerParameter(params, PARAM_THUMBNAIL_MAX_WIDTH, DEFAULT_IMAGE_MAX_WIDTH));
        
        velocityContextMap.put(PARAM_SHOW_FIRST_THUMBNAIL_FALLBACK, MacroUtilities.getBooleanParameter(params, PARAM_SHOW_FIRST_THUMBNAIL_FALLBACK, true));
        velocityContextMap.put(PARAM_THUMBNAIL_LABEL, MacroUtilities.getStringParameter(params, PARAM_THUMBNAIL_LABEL, ""));
        velocityContextMap.put("params", params);
        
        velocityContextMap.put("showSpace", MacroUtilities.getBooleanParameter(params, "showSpace", true));
        
        // The message is resolved to text here; when showNoEntriesMessage is false the key is
        // absent from the context.
        if (MacroUtilities.getBooleanParameter(params, PARAM_SHOW_NO_ENTRIES, true)) {
        	final String i18nKey = MacroUtilities.getStringParameter(params, PARAM_NO_ENTRIES,DEFAULT_MESSAGE_NO_ENTRIES);
        	velocityContextMap.put(PARAM_NO_ENTRIES, i18nResolver.getText(i18nKey));
        }
        

        return velocityContextMap;
    }

    /**
     * Its value is used as an i18n key for the title of the error box shown on unexpected
     * exceptions.
     */
    protected abstract String getMacroLabel();
    /**
     * Path of the template that execute renders through VelocityUtils.
     */
    protected abstract String getVelocityTemplate();
    /**
     * Receives the fully populated context just before rendering and may add or replace entries.
     */
    protected abstract void enhanceVelocityContext(MacroExecutionContext ctx, Map<String, Object> velocityContextMap);
}
