package backend;

/** The backend replacement's contacts, invitations, attachments and the chat bot. */
final class Chat {

	private Chat() {
	}

	static void register(Backend backend) {
	}
}
