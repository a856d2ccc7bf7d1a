package com.lorrirel.netty_smm.capabilities;

/**
 * Accepts or rejects selected capabilities; ExpectedFeatures is one implementation.
 */
public interface CapabilitiesValidator {
  /**
   * Checks the selected capabilities.
   *
   * @param selectedCapabilities Selected capabilities to check.
   * @return <code>true</code> if they are accepted, <code>false</code> otherwise.
   */
  boolean validate(SelectedCapabilities selectedCapabilities);
}
