/*
 * Outside the test profile, and once injection is done, adds a ResourceIdPath deserializer to the
 * shared ObjectMapper and builds a ResourceIdPathConverter with the AuthEntityResolver.
 */
package io.taltenor.reporting.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("!test")
public class AuthorizationPostConfiguration {

        @Autowired
        private AuthEntityResolver authEntityResolver;

        @Autowired
        private ObjectMapper objectMapper;

        @PostConstruct
        public void setupResourceResolver() {
                final SimpleModule module = new SimpleModule().addDeserializer(
                                ResourceIdPath.class,
                                new ResourceIdPathConverter.ResourceIdPathJsonDeserialize());
                // This changes the injected mapper bean itself, so every component that uses that
                // same ObjectMapper can read ResourceIdPath values from JSON once this method has
                // run.
                objectMapper.registerModules(module);

                // constructed only for its side effects; the instance is not kept
                new ResourceIdPathConverter(
                                authEntityResolver);
        }
}
