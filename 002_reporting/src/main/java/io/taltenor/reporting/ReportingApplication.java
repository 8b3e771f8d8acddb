/*
 * Starts the reporting service as a Spring Boot application, picking up the configuration classes
 * and controllers in this package and below.
 */
package io.taltenor.reporting;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ReportingApplication {

    public static void main(String[] args) {
        SpringApplication.run(ReportingApplication.class, args);
    }
}
