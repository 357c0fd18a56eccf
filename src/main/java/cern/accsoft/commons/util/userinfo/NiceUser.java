/*
 * A user record filled only through the constructor and read through getters, with no setters.
 * Identity rests on the login alone. Two instances with the same login but different other fields
 * are equal and collapse to one entry in hash-based sets or maps.
 */
package cern.accsoft.commons.util.userinfo;

/**
 *
 * <code>NiceUser</code> encapsulates a minimal set of nice user data.
 *
 */
@Deprecated
public class NiceUser {

    private int ccid;
    private int respccid;
    private String login;
    private String email;
    private String fullName;
    private String firstName;
    private String lastName;
    private String phone;
    private String company;
    private String department;

    public NiceUser(int ccid, int respccid, String login, String email, String fullName,
            String firstName, String lastName, String phone, String company, String department) {
        this.ccid = ccid;
        this.respccid = respccid;
        this.login = login;
        this.email = email;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.company = company;
        this.department = department;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the login. The login must be non-null, since both this and hashCode
        // dereference it.
        return (obj instanceof NiceUser && ((NiceUser) obj).login.equals(this.login));
    }

    public int getCCID() {
        return ccid;
    }

    public String getCompany() {
        return company;
    }

    public String getDepartment() {
        return department;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    public int getRespCCID() {
        return respccid;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the login alone, so equal users share a hash bucket.
        return login.hashCode();
    }

    @Override
    public String toString() {
        // Builds a line labelled NicePrincipal, e.g.
        // NicePrincipal[ccid=1;respccid=2;login=jdoe;...]. Null fields print as null.
        StringBuffer buf = new StringBuffer();
        buf.append("NicePrincipal"); // NOPMD
        buf.append("[ccid=" + ccid); // NOPMD
        buf.append(";respccid=" + respccid);
        buf.append(";login=" + login);
        buf.append(";email=" + email);
        buf.append(";fullName=" + fullName);
        buf.append(";firstName=" + firstName);
        buf.append(";lastName=" + lastName);
        buf.append(";phone=" + phone);
        buf.append(";company=" + company);
        buf.append(";department=" + department);
        buf.append("]");
        return buf.toString();
    }

}
