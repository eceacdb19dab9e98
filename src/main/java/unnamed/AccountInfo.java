package unnamed;

class AccountInfo {
	public String number = null;
	public long id = 0L;
	public String text = null;
	public short state = 0;
	public short flags = 0;

	public AccountInfo(String number) {
		this.number = number;
		try {
			this.id = Long.parseLong(this.number);
		} catch (NumberFormatException e) {
			this.id = 0L;
		}
		this.text = number;
	}
}
