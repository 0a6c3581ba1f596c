/*
 * Form subclass keeping its owning MessageForm; the string goes to Form's constructor.
 */
package app;

final class MessageItem extends javax.graphics.render.Form {
	private MessageForm owner;

	MessageItem(MessageForm owner, String mode) {
		super(mode);
		this.owner = owner;
	}

}
