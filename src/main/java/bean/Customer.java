package bean;

import java.io.Serializable;

/**
 * A customer shown in the list: nickname and the file name of its avatar in the stepic folder.
 */
public class Customer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nc;
	private String avatar;

	public Customer(String nc, String avatar) {
		this.nc = nc;
		this.avatar = avatar;
	}

	public String getNc() {
		return nc;
	}

	public String getAvatar() {
		return avatar;
	}
}
