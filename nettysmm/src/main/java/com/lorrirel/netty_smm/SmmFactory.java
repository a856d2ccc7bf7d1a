/*
 * Creates SMM clients, servers and their shared SmmConfig, either directly from a config plus an
 * optional delegate or through fluent builders. ConfigBuilder, ClientBuilder and ServerBuilder
 * inherit the same settings from BaseBuilder. Its buildConfig turns the collected features, the
 * expected features or a custom validator, and the limits into one SmmConfig. The client and
 * server builders then pair that config with a delegate, falling back to a shared default delegate
 * when none was given.
 */
package com.lorrirel.netty_smm;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.capabilities.CapabilitiesValidator;
import com.lorrirel.netty_smm.capabilities.ExpectedFeatures;
import com.lorrirel.netty_smm.capabilities.Features;
import com.lorrirel.netty_smm.client.SmmClient;
import com.lorrirel.netty_smm.client.SmmClientDelegate;
import com.lorrirel.netty_smm.protocol.SmmConfig;
import com.lorrirel.netty_smm.protocol.SmmPeer;
import com.lorrirel.netty_smm.server.SmmServer;
import com.lorrirel.netty_smm.server.SmmServerDelegate;
import com.lorrirel.netty_smm.utils.DecoderStrictness;

import java.io.File;
import java.util.List;

public class SmmFactory {
  /**
   * Built once during class initialisation from an untouched ConfigBuilder: no features, protocol
   * versions from SmmPeer.SUPPORTED_VERSIONS, and an empty ExpectedFeatures validator that accepts
   * any selection; every defaultConfig call returns this same instance.
   */
  private static final SmmConfig DEFAULT_CONFIG = configBuilder().build();
  private static final SmmClientDelegate DEFAULT_CLIENT_DELEGATE = new DefaultClientDelegate();
  private static final SmmServerDelegate DEFAULT_SERVER_DELEGATE = new DefaultServerDelegate();

  public static ConfigBuilder configBuilder() {
    return new ConfigBuilder();
  }

  /**
   * @return {@link ClientBuilder} instance for creation of {@link SmmClient}.
   */
  public static ClientBuilder clientBuilder() {
    return new ClientBuilder();
  }

  /**
   * @return {@link ServerBuilder} instance for creation of {@link SmmServer}.
   */
  public static ServerBuilder serverBuilder() {
    return new ServerBuilder();
  }

  public static SmmConfig defaultConfig() {
    return DEFAULT_CONFIG;
  }

  /**
   * A null delegate is replaced by the shared default, so callers may pass null; the config is
   * passed through as given.
   */
  public static SmmClient client(SmmConfig config, SmmClientDelegate delegate) {
    return new SmmClient(config, (delegate != null) ? delegate : DEFAULT_CLIENT_DELEGATE);
  }

  public static SmmClient client(SmmConfig config) {
    return client(config, null);
  }

  public static SmmServer server(SmmConfig config, SmmServerDelegate delegate) {
    return new SmmServer(config, (delegate != null) ? delegate : DEFAULT_SERVER_DELEGATE);
  }

  public static SmmServer server(SmmConfig config) {
    return server(config, null);
  }

  /**
   * Self-typed base so that each setter returns the concrete builder through self(), and calls can
   * be chained up to that subclass's build; the setters only store values and check nothing.
   */
  private abstract static class BaseBuilder<B> {
    private File mTempFilesDir;
    /**
     * Defaults are 1024 * 1024 = 1,048,576 for the header size, 100 * 1024 = 102,400 for the
     * in-memory part size, and a 30-second idle timeout.
     */
    private int mMaxHeaderSize = 1024 * 1024;
    private int mMaxInMemoryPartSize = 100 * 1024;
    private int mIdleTimeoutSeconds = 30;
    private DecoderStrictness mDecoderStrictness = DecoderStrictness.STRICT;
    private List<Integer> mSupportedProtocolVersions = SmmPeer.SUPPORTED_VERSIONS;
    /**
     * Stays null until the first feature call, which lets buildConfig tell "no features declared"
     * apart and use Features.empty() instead.
     */
    private Features.Builder mFeatures = null;
    private CapabilitiesValidator mCustomCapabilitiesValidator;
    private ExpectedFeatures.Builder mExpectedFeatures = ExpectedFeatures.builder();

    protected abstract B self();

    public B tempFilesDir(File tempFilesDir) {
      mTempFilesDir = tempFilesDir;
      return self();
    }

    public B maxHeaderSize(int maxHeaderSize) {
      mMaxHeaderSize = maxHeaderSize;
      return self();
    }

    public B maxInMemoryPartSize(int maxInMemoryPartSize) {
      mMaxInMemoryPartSize = maxInMemoryPartSize;
      return self();
    }

    public B idleTimeoutSeconds(int idleTimeoutSeconds) {
      mIdleTimeoutSeconds = idleTimeoutSeconds;
      return self();
    }

    public B decoderStrictness(DecoderStrictness decoderStrictness) {
      mDecoderStrictness = decoderStrictness;
      return self();
    }

    private void prepareFeatures() {
      if (mFeatures == null) {
        mFeatures = Features.builder();
      }
    }

    public B feature(String name, JsonObject params) {
      prepareFeatures();
      mFeatures.feature(name, params);
      return self();
    }

    public B feature(String name, JsonObject params, int... versions) {
      prepareFeatures();
      mFeatures.feature(name, params, versions);
      return self();
    }

    public B feature(String name, JsonObject params, List<Integer> versions) {
      prepareFeatures();
      mFeatures.feature(name, params, versions);
      return self();
    }

    public B feature(String name) {
      // The cast selects the JsonObject overload; a bare null would be ambiguous between the
      // JsonObject, int... and List overloads.
      return feature(name, (JsonObject) null);
    }

    public B feature(String name, int... versions) {
      return feature(name, null, versions);
    }

    public B feature(String name, List<Integer> versions) {
      return feature(name, null, versions);
    }

    /**
     * The function runs at once against this builder's ExpectedFeatures.Builder, so repeated calls
     * add up; they have no effect on the built config if a custom validator is also set.
     */
    public B expected(ExpectedFunc f) {
      f.modifyExpected(mExpectedFeatures);
      return self();
    }

    public B customCapabilitiesValidator(CapabilitiesValidator capsValidator) {
      mCustomCapabilitiesValidator = capsValidator;
      return self();
    }

    protected SmmConfig buildConfig() {
      Features features = (mFeatures != null) ? mFeatures.build() : Features.empty();
      Capabilities caps = Capabilities.with(mSupportedProtocolVersions, features);
      // A custom validator, when set, fully replaces the expected-features check rather than being
      // combined with it.
      CapabilitiesValidator capsValidator = (mCustomCapabilitiesValidator != null) ?
          mCustomCapabilitiesValidator : mExpectedFeatures.build();
      return new SmmConfig(caps, capsValidator, mDecoderStrictness, mTempFilesDir, mMaxHeaderSize,
          mMaxInMemoryPartSize, mIdleTimeoutSeconds);
    }
  }

  public static class ConfigBuilder extends BaseBuilder<ConfigBuilder> {
    public ConfigBuilder() {
    }

    @Override
    protected ConfigBuilder self() {
      return this;
    }

    public SmmConfig build() {
      return buildConfig();
    }
  }

  public static class ClientBuilder extends BaseBuilder<ClientBuilder> {
    private SmmClientDelegate mDelegate;

    public ClientBuilder() {
    }

    @Override
    protected ClientBuilder self() {
      return this;
    }

    public ClientBuilder delegate(SmmClientDelegate delegate) {
      mDelegate = delegate;
      return this;
    }

    public SmmClient build() {
      SmmConfig config = buildConfig();
      // Each build call creates a fresh config from the builder's current state; an unset or null
      // delegate falls back to the default, as in client(config, delegate).
      SmmClientDelegate delegate = (mDelegate != null) ? mDelegate : DEFAULT_CLIENT_DELEGATE;
      return new SmmClient(config, delegate);
    }
  }

  public static class ServerBuilder extends BaseBuilder<ServerBuilder> {
    private SmmServerDelegate mDelegate;

    public ServerBuilder() {
    }

    @Override
    protected ServerBuilder self() {
      return this;
    }

    public ServerBuilder delegate(SmmServerDelegate delegate) {
      mDelegate = delegate;
      return this;
    }

    public SmmServer build() {
      SmmConfig config = buildConfig();
      SmmServerDelegate delegate = (mDelegate != null) ? mDelegate : DEFAULT_SERVER_DELEGATE;
      return new SmmServer(config, delegate);
    }
  }

  /**
   * Both default delegates declare no members, so they provide only what their interfaces
   * themselves define.
   */
  private static class DefaultClientDelegate implements SmmClientDelegate {
  }

  private static class DefaultServerDelegate implements SmmServerDelegate {
  }

  /**
   * Callback for expected(), letting callers add expectations inside a chained builder call
   * without holding the ExpectedFeatures.Builder themselves.
   */
  public interface ExpectedFunc {
    void modifyExpected(ExpectedFeatures.Builder builder);
  }
}
