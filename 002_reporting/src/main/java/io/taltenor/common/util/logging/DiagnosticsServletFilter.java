package io.taltenor.common.util.logging;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Logs each request and its answer: method, path, status, time taken and, unless the path matches
 * one of the given URL patterns, the request and response payloads. Each line names the
 * application and its build.
 */
@Slf4j
public class DiagnosticsServletFilter extends OncePerRequestFilter {

    /** Prefix of the caller's diagnostic headers, logged when they are accepted. */
    private static final String NF_HEADER_PREFIX = "nf-";

    /** Bytes of a request payload kept for the log. */
    private static final int PAYLOAD_LOG_LIMIT = 64 * 1024;

    private final String application;
    private final List<String> dontLogPayloadPatterns;
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * When true, the caller's {@code nf-*} headers are written with the request line.
     */
    @Setter
    private boolean acceptNfHeaders;

    /**
     * @param applicationName   the application's name
     * @param buildVersion      its build version
     * @param buildTimestamp    its build time
     * @param dontLogPayloadUrlPatterns comma-separated Ant-style URL patterns whose payloads are not logged
     */
    public DiagnosticsServletFilter(final String applicationName, final String buildVersion,
            final String buildTimestamp, final String dontLogPayloadUrlPatterns) {
        this.application = applicationName + " " + buildVersion + " (" + buildTimestamp + ")";
        this.dontLogPayloadPatterns = Arrays.asList(
                StringUtils.tokenizeToStringArray(dontLogPayloadUrlPatterns, ","));
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
            final FilterChain chain) throws ServletException, IOException {
        final long start = System.currentTimeMillis();
        final String path = request.getRequestURI();
        final boolean logPayload = dontLogPayloadPatterns.stream().noneMatch(p -> pathMatcher.match(p, path));
        final ContentCachingRequestWrapper req = new ContentCachingRequestWrapper(request, PAYLOAD_LOG_LIMIT);
        final ContentCachingResponseWrapper res = new ContentCachingResponseWrapper(response);
        log.info("{} request {} {}{}", application, request.getMethod(), path,
                acceptNfHeaders ? " " + nfHeaders(request) : "");
        try {
            chain.doFilter(req, res);
        } finally {
            log.info("{} answer {} {} status {} in {} ms", application, request.getMethod(), path,
                    res.getStatus(), System.currentTimeMillis() - start);
            if (logPayload) {
                log.info("{} payload {} {} request: {} response: {}", application, request.getMethod(), path,
                        new String(req.getContentAsByteArray(), StandardCharsets.UTF_8),
                        new String(res.getContentAsByteArray(), StandardCharsets.UTF_8));
            }
            res.copyBodyToResponse();
        }
    }

    private static Map<String, String> nfHeaders(final HttpServletRequest request) {
        final Map<String, String> headers = new TreeMap<>();
        for (final String name : Collections.list(request.getHeaderNames())) {
            if (name.toLowerCase().startsWith(NF_HEADER_PREFIX)) {
                headers.put(name, request.getHeader(name));
            }
        }
        return headers;
    }
}
