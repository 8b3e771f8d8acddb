/*
 * Tests two query helpers of ReportingUtil on Elasticsearch-style JSON. insertConstraints must
 * reject a query with no query.bool.must array. getNetworkIdFromQuery must find the network id
 * under the clause, kind and field combinations listed below, in each of three value forms, and
 * must fail on a bad id or bad JSON.
 */
package io.taltenor.reporting.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class ReportingUtilTest {

    private static final UUID NET = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @ParameterizedTest
    @ValueSource(strings = {"{}", "{\"query\":{}}", "{\"query\":{\"bool\":{}}}", "{\"query\":{\"bool\":{\"must\":{}}}}"})
    void insertConstraintsNeedsMustArray(String query) {
        // Each query lacks a must array: in the first three a level is missing, and in the last,
        // must is an object instead of a list.
        assertThatThrownBy(() -> ReportingUtil.insertConstraints(query, NET, null, "ncevents"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "must   | match_phrase | networkId",
            "must   | match_phrase | network_id",
            "must   | match_phrase | network_id.keyword",
            "filter | match_phrase | network_id",
            "must   | term         | network_id.keyword"})
    void networkIdFoundAtEachProbedPathInEachForm(String clause, String kind, String field) {
        // The id is tried as a bare string and inside query and value objects. It is placed
        // second, after a range entry, so the lookup must scan past the first element.
        for (String value : new String[] {"\"" + NET + "\"", "{\"query\":\"" + NET + "\"}", "{\"value\":\"" + NET + "\"}"}) {
            final String query = "{\"query\":{\"bool\":{\"" + clause + "\":[{\"range\":{}},{\"" + kind + "\":{\""
                    + field + "\":" + value + "}}]}}}";
            assertThat(ReportingUtil.getNetworkIdFromQuery(query)).contains(NET);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "{\"size\":1}",
            "{\"query\":{\"bool\":{\"filter\":[{\"match_phrase\":{\"networkId\":\"00000000-0000-0000-0000-00000000000b\"}}]}}}",
            "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"network_id\":\"00000000-0000-0000-0000-00000000000b\"}}]}}}"})
    void networkIdNotProbedElsewhere(String query) {
        // filter finds match_phrase on network_id but not on networkId, and term finds
        // network_id.keyword but not plain network_id, so both of these give empty.
        assertThat(ReportingUtil.getNetworkIdFromQuery(query)).isEqualTo(Optional.empty());
    }

    @Test
    void networkIdFirstMappingWinsAndBadValuesFail() {
        final UUID other = UUID.randomUUID();
        // The networkId entry wins even though network_id comes first in the array, so the field
        // forms are tried in a fixed order, not in array order.
        assertThat(ReportingUtil.getNetworkIdFromQuery("{\"query\":{\"bool\":{\"must\":[{\"match_phrase\":{\"network_id\":\""
                + other + "\"}},{\"match_phrase\":{\"networkId\":\"" + NET + "\"}}]}}}")).contains(NET);
        assertThatThrownBy(() -> ReportingUtil.getNetworkIdFromQuery(
                "{\"query\":{\"bool\":{\"must\":[{\"match_phrase\":{\"networkId\":\"x\"}}]}}}"))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> ReportingUtil.getNetworkIdFromQuery("{"))
                .isInstanceOf(IllegalStateException.class);
    }
}
