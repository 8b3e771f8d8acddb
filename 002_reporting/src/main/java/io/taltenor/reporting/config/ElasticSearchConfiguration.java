/*
 * Builds the low-level Elasticsearch RestClient that the controllers use. The configured URL gives
 * only the host and port, the scheme is always https, and every request carries basic credentials
 * from properties.
 */
package io.taltenor.reporting.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.elasticsearch.client.RestClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ElasticSearchConfiguration {

    @Bean
    public RestClient elasticSearchRestClient(
            @Value("${io.taltenor.reporting.elasticsearch.connection.url}") String elasticSearchUrl,
            @Value("${io.taltenor.reporting.elasticsearch.connection.uid}") String elasticSearchUsername,
            @Value("${io.taltenor.reporting.elasticsearch.connection.pwd}") String elasticSearchPassword)
            throws URISyntaxException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        URI elasticSearchURI = new URI(elasticSearchUrl);

        // Trusts the server certificates of the JVM's trust store (javax.net.ssl.trustStore)
        final SSLContext sslContext = new SSLContextBuilder().build();

        //Credentials provider
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // With AuthScope.ANY, these credentials answer an authentication challenge from any host
        // or realm.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(elasticSearchUsername, elasticSearchPassword));

        // The scheme is fixed to "https" whatever the configured URL says.
        return RestClient.builder(
                new HttpHost(elasticSearchURI.getHost(), elasticSearchURI.getPort(), "https"))
                .setHttpClientConfigCallback(httpClientBuilder -> {
                    // The callback runs when the client is built and adds the credentials and the
                    // SSL context to Apache's async client builder.
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    httpClientBuilder.setSSLContext(sslContext);
                    // The same builder must be returned, or the settings above would be lost.
                    return httpClientBuilder;
                })
                .build();
    }

}
