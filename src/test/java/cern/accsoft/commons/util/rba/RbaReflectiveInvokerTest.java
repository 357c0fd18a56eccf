/*
 * Tests the reflection-based access to the middle-tier RBA token holder: setting, finding and
 * clearing a token, and reading the user and host names from it. Built with an empty class map,
 * the invoker finds nothing to call, and every operation returns null without throwing.
 */
package cern.accsoft.commons.util.rba;

import static org.assertj.core.api.Assertions.assertThat;

import cern.accsoft.security.rba.EmptyTokenHolder;
import cern.accsoft.security.rba.RBAToken;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class RbaReflectiveInvokerTest {

    @Test
    void tokenIsSetFoundAndCleared() {
        RbaReflectiveInvoker invoker = new RbaReflectiveInvoker();
        RBAToken token = new RBAToken("alice");

        invoker.setMiddleTierRbaToken(token);
        assertThat(invoker.findRbaToken()).isSameAs(token);
        assertThat(invoker.getUserName()).isEqualTo("alice");
        assertThat(invoker.getHostName()).isNotBlank();

        // Setting null is not the same as clearing: the holder then hands back the shared empty
        // token, whose user name is null.
        invoker.setMiddleTierRbaToken(null);
        assertThat(invoker.findRbaToken()).isSameAs(EmptyTokenHolder.getEmptyToken());
        assertThat(invoker.getUserName()).isNull();

        // Only clearing makes findRbaToken return null.
        invoker.clearMiddleTierRbaToken();
        assertThat(invoker.findRbaToken()).isNull();
    }

    @Test
    void absentClassesGiveNullsAndNoErrors() {
        // An empty map means none of the classes reached through reflection are available.
        RbaReflectiveInvoker invoker = new RbaReflectiveInvoker(Collections.emptyMap());

        invoker.setMiddleTierRbaToken(new RBAToken("bob"));
        invoker.clearMiddleTierRbaToken();
        assertThat(invoker.findRbaToken()).isNull();
        assertThat(invoker.getUserName()).isNull();
        assertThat(invoker.getHostName()).isNull();
        assertThat(invoker.getEmptyRbaToken()).isNull();
    }
}
