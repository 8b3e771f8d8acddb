/*
 * Keeps Domain records in an in-memory repository built by the injected factory, and offers lookup
 * by id, lookup by unique code, filtered listing and creation. The domainResolver bean wraps the
 * id lookup as a plain function, matching the domainResolver parameter of Grant.addPrivilege.
 */
package io.taltenor.auth.domainv2.domain;

import io.taltenor.common.util.jdbc.InMemoryBeanRepository;
import io.taltenor.common.util.validation.ValidAs;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
public class DomainService {

    private final InMemoryBeanRepository<Domain, UUID> domainRepository;

    @Bean
    public Function<UUID, Domain> domainResolver() {
        // Unknown ids give null rather than an empty Optional, because callers of a Function
        // expect a Domain directly.
        return id -> getDomain(id).orElse(null);
    }

    @Autowired
    public DomainService(InMemoryBeanRepository.Factory factory) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        this.domainRepository = factory.create(Domain.class);
    }
    
    public Set<Domain> findDomains(@Nullable Predicate<Domain> authFilter) {
        // A null filter lists every domain.
        Predicate<Domain> filter = authFilter == null ? r -> true : authFilter;
        return domainRepository.find(filter);
    }
    
    public Optional<Domain> getDomain(@NotNull UUID id) {
        return domainRepository.getById(id);
    }
    
    public Optional<Domain> getDomain(@NotNull String code) {
        // Scans all domains for an exact code match, so lookup cost grows with the number of
        // domains.
        Set<Domain> domains = domainRepository.find(d -> d.getCode().equals(code));
        if (domains.size() == 1) {
            return Optional.of(domains.iterator().next());
        } else if (domains.isEmpty()) {
            return Optional.empty();
        } else {
            throw new IllegalStateException("More than one Domain with code "+ code);
        }
    }
    
    public Domain createDomain(@NotNull String name, @NotNull @ValidAs(field = "code", on = Domain.class) String code, @NotNull UUID createdBy) {
        // The repository takes alternating field-name and value pairs; the id is generated here,
        // so each call creates a new record.
        return domainRepository.create("id", UUID.randomUUID(), "name", name, "code", code, "createdBy", createdBy);
    }
}
