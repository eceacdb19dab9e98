/*
 * Holds one account's number, its numeric id (0 when the number is not numeric) and a nickname
 * that starts as the number.
 */
package unnamed;

class AccountInfo {
	public String number = null;
	public long id = 0L;
	public String nickname = null;
	public short face = 0;
	public short status = 0;

	public AccountInfo(String number) {
		this.number = number;
		try {
			this.id = Long.parseLong(this.number);
		} catch (NumberFormatException e) {
			this.id = 0L;
		}
		this.nickname = number;
	}
}
