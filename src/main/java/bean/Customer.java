package bean;

import java.io.Serializable;

/**
 * A customer shown in the list: nickname and the file name of its avatar in the stepic folder.
 */
public class Customer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nickname;
	private String avatar;

	public Customer(String nickname, String avatar) {
		this.nickname = nickname;
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}
}
