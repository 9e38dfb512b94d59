/*
 * Runs a development-only HTTP bridge that lets a local tool drive the game client. On the first
 * client tick after the loading overlay clears, start binds a loopback server, writes a descriptor
 * holding the URL and a random token into the workspace's .tools directory, and registers a
 * shutdown hook. Request threads check the host, origin, token, method and body, then hand the
 * action to GameControls on the client thread and wait for its result. Tick, frame, chat and sound
 * events are forwarded to the same GameControls once it exists.
 */
package dev.arcana.dev.control;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.arcana.mcp.ToolFailure;
import dev.arcana.util.Guard;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class DevControlBridge {
	/**
	 * Shared by the descriptor file and every response body, so both are pretty-printed JSON.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Set before start runs, so a failed start is logged once and never retried during this
	 * process.
	 */
	private static boolean attempted;
	private static HttpServer server;
	/**
	 * Null until start creates it, so events arriving earlier are dropped by each handler's null
	 * check.
	 */
	private static GameControls controls;
	/**
	 * 32 random bytes in URL-safe Base64 without padding, giving a 43-character token that request
	 * threads compare against.
	 */
	private static String token;
	private static int port;
	private static Path descriptor;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Pre event) {
		Guard.always("Dev control", () -> {
			if (!Boolean.getBoolean("arcana.dev")) return;
			// Waiting for a null overlay delays startup until the loading screen is gone.
			if (!attempted && Minecraft.getInstance().getOverlay() == null) {
				attempted = true;
				try {
					start();
				} catch (Exception failure) {
					LogUtils.getLogger().error("[Arcana] Development control bridge failed to start", failure);
				}
			}
			if (controls != null) controls.tick();
		});
	}

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		Guard.always("Dev control", () -> { if (controls != null) controls.frame(); });
	}

	@SubscribeEvent
	public static void chat(ClientChatReceivedEvent event) {
		Guard.always("Dev control", () -> { if (controls != null) controls.chat(event.getMessage().getString()); });
	}

	@SubscribeEvent
	public static void sound(PlaySoundSourceEvent event) {
		Guard.always("Dev control", () -> { if (controls != null) controls.sound(event.getSound()); });
	}

	private static void start() throws Exception {
		// toRealPath resolves links, so the containment check below compares real locations; an
		// unset arcana.workspace property throws here and is logged by tick.
		Path root = Path.of(System.getProperty("arcana.workspace")).toRealPath();
		if (!Files.isRegularFile(root.resolve("arcana.mcreator"))) throw new IllegalStateException("Active Arcana workspace not found");
		Path tools = root.resolve(".tools");
		Files.createDirectories(tools);
		// Rejects a .tools entry that is a link leading outside the workspace.
		if (!tools.toRealPath().startsWith(root)) throw new IllegalStateException("Development directory escapes workspace");

		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		// Defaults to 37771; the range check excludes ports below 1024.
		port = Integer.getInteger("arcana.dev.port", 37771);
		if (port < 1024 || port > 65535) throw new IllegalArgumentException("Development port must be in 1024..65535");

		// Bound to the loopback address only, with a backlog of 8 pending connections.
		HttpServer candidate = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 8);
		candidate.createContext("/v1/game/", DevControlBridge::request);
		// Four daemon threads serve requests, so they never keep the JVM alive on exit.
		candidate.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "Arcana-Dev-Control");
			thread.setDaemon(true);
			return thread;
		}));
		controls = new GameControls(root);
		// For the default port this is dev-client-37771.json; clients read the URL and token from
		// it.
		descriptor = tools.resolve("dev-client-" + port + ".json");
		if (Files.isSymbolicLink(descriptor)) throw new IllegalStateException("Bridge descriptor must not be a symbolic link");
		Files.writeString(descriptor, JSON.toJson(Map.of(
				"url", "http://127.0.0.1:" + port + "/v1/game/",
				"token", token,
				"pid", ProcessHandle.current().pid(),
				"workspace", root.toString()
		)), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		// The server starts only after the descriptor exists, and the field is assigned after
		// start so the hook stops a running server.
		candidate.start();
		server = candidate;
		// Deleting the descriptor on exit keeps a stale token from being left in the workspace.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop(0);
			try {
				Files.deleteIfExists(descriptor);
			} catch (Exception ignored) {
			}
		}, "Arcana-Dev-Control-Shutdown"));
		LogUtils.getLogger().info("[Arcana] DEV_CONTROL_READY on 127.0.0.1:{}; game API bridge enabled only for development", port);
	}

	private static void request(HttpExchange exchange) {
		// Closing the exchange here ends it on every early return and on failure.
		try (exchange) {
			String host = exchange.getRequestHeaders().getFirst("Host");
			String origin = exchange.getRequestHeaders().getFirst("Origin");
			// A missing Host header fails both equals checks and gets 403, like any other name or
			// port.
			if (!("127.0.0.1:" + port).equals(host) && !("localhost:" + port).equals(host)) {
				respond(exchange, 403, Map.of("success", false, "errorType", "INVALID_HOST"));
				return;
			}
			// Origin is optional, but when present it must be the exact http origin for this port.
			if (origin != null && !origin.equals("http://127.0.0.1:" + port) && !origin.equals("http://localhost:" + port)) {
				respond(exchange, 403, Map.of("success", false, "errorType", "INVALID_ORIGIN"));
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// The whole header must byte-match "Bearer " plus the token; MessageDigest.isEqual
			// compares without stopping at the first differing byte.
			if (authorization == null || !MessageDigest.isEqual(
					authorization.getBytes(StandardCharsets.UTF_8),
					("Bearer " + token).getBytes(StandardCharsets.UTF_8))) {
				respond(exchange, 401, Map.of("success", false, "errorType", "UNAUTHORIZED"));
				return;
			}
			// Checked after authorization, so a request with a wrong method and no token still
			// gets 401.
			if (!exchange.getRequestMethod().equals("POST")) {
				respond(exchange, 405, Map.of("success", false, "errorType", "POST_REQUIRED"));
				return;
			}
			// Read one byte past the limit so oversized bodies can be detected
			byte[] body = exchange.getRequestBody().readNBytes(1_048_577);
			// A body of exactly 1,048,576 bytes passes; any longer body reads 1,048,577 bytes and
			// gets 413.
			if (body.length > 1_048_576) {
				respond(exchange, 413, Map.of("success", false, "errorType", "BODY_TOO_LARGE"));
				return;
			}
			JsonObject args;
			try {
				// An empty body means no arguments; valid JSON that is not an object, such as an
				// array, throws from getAsJsonObject and gets 400.
				args = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException malformed) {
				respond(exchange, 400, Map.of("success", false, "errorType", "INVALID_JSON"));
				return;
			}
			// The remainder after the prefix is the action, so /v1/game/a/b yields "a/b" and
			// /v1/game/ yields an empty string.
			String action = exchange.getRequestURI().getPath().substring("/v1/game/".length());
			// Game controls must run on the client thread
			CompletableFuture<Object> result = new CompletableFuture<>();
			Minecraft.getInstance().execute(() -> {
				try {
					result.complete(controls.call(action, args));
				} catch (Exception failure) {
					result.completeExceptionally(failure);
				}
			});
			try {
				// Waits at most 45 seconds; a timeout reports TimeoutException, and a result that
				// completes later is discarded.
				respond(exchange, 200, Map.of("success", true, "result", result.get(45, TimeUnit.SECONDS)));
			} catch (Exception failure) {
				// Unwrapping reports the exception thrown by the control itself rather than its
				// wrapper.
				Throwable cause = failure instanceof ExecutionException ? failure.getCause() : failure;
				respond(exchange, 400, Map.of(
						"success", false,
						"errorType", cause instanceof ToolFailure toolFailure ? toolFailure.type() : cause.getClass().getSimpleName(),
						"message", String.valueOf(cause.getMessage()),
						"details", cause instanceof ToolFailure failureWithDetails ? failureWithDetails.details() : Map.of()
				));
			}
		} catch (Exception failure) {
			// Failures while writing a response are only logged, because the exchange may already
			// be unusable.
			LogUtils.getLogger().warn("[Arcana] Development bridge request failed: {}", failure.toString());
		}
	}

	/**
	 * The serialized JSON is never empty, so the exact byte length is sent up front and the body
	 * is written with a fixed length instead of chunked.
	 */
	private static void respond(HttpExchange exchange, int status, Object data) throws IOException {
		byte[] body = JSON.toJson(data).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	private DevControlBridge() {
	}
}
