/*
 * Registers web-level beans: a supplier of the current trace id, the diagnostics servlet filter
 * built from the application name, build info and the URL patterns whose payloads are kept out of
 * the audit log, and the RestServiceClient used for outbound REST calls, including those to the
 * Auth Service.
 */
package io.taltenor.reporting.config;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServerConfiguration {

    @Bean("traceIdSupplier")
    public Supplier<String> traceIdSupplier(final Tracer tracer) {
        // Checked on every call rather than once, so it returns the trace id of the span current
        // at that moment. It gives null when there is no tracer, no current span or no trace id.
        return () -> Optional.ofNullable(tracer)
                .map(Tracer::currentSpan)
                .map(Span::context)
                .map(TraceContext::traceId)
                .orElse(null);
    }

    @Bean
    public DiagnosticsServletFilter diagnosticsServletFilter(
            @Value("${spring.application.name}") final String applicationName,
            @Value("${build.project.version}") final String buildVersion,
            @Value("${build.timestamp}") final String buildTimestamp,
            @Value("${audit-log.dont-log-payload.url-patterns:}") final String auditLogBlackListUrlPatterns) {
        // The URL-pattern property is optional, so the filter is still built when it is unset.
        final DiagnosticsServletFilter dsf = new DiagnosticsServletFilter(applicationName,
                buildVersion, buildTimestamp, auditLogBlackListUrlPatterns);
        dsf.setAcceptNfHeaders(true);
        return dsf;
    }

    @Bean
    public RestServiceClient restServiceClient(final RestTemplateBuilder restTemplateBuilder) {
        // Built from Spring Boot's RestTemplateBuilder, so it gets the Boot-configured message
        // converters and customizers.
        return new RestServiceClient(restTemplateBuilder);
    }
}
