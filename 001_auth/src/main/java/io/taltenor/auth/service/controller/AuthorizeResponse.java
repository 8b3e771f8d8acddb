package io.taltenor.auth.service.controller;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The auth service's answer carrying an NF token.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthorizeResponse {
    private String token;
}
