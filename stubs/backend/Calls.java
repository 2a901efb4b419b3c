package backend;

/** The backend replacement's call time and call logs. */
final class Calls {

	private Calls() {
	}

	static void register(Backend backend) {
	}
}
