/*
 * Checks that user equality and hash code depend only on the login, ignoring every other field,
 * and that toString shows the login and the department.
 */
package cern.accsoft.commons.util.userinfo;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class NiceUserTest {

    @Test
    void usersAreEqualByLoginOnly() {
        NiceUser user = new NiceUser(1, 2, "jdoe", "j@x", "John Doe", "John", "Doe", "123", "C", "D");
        NiceUser sameLogin = new NiceUser(3, 4, "jdoe", null, null, null, null, null, null, null);
        NiceUser other = new NiceUser(1, 2, "other", "j@x", "John Doe", "John", "Doe", "123", "C", "D");

        assertThat(user).isEqualTo(sameLogin).hasSameHashCodeAs(sameLogin).isNotEqualTo(other);
        assertThat(user.toString()).contains("login=jdoe", "department=D");
    }
}
