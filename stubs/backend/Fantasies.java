package backend;

/** The backend replacement's fantasy endpoints (likes). */
final class Fantasies {

	private Fantasies() {
	}

	static void register(Backend backend) {
	}
}
