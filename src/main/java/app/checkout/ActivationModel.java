/*
 * Defines enablement and activation states and an immutable status that pairs the two and is
 * compared by value.
 */
package app.checkout;

import java.util.Objects;

public interface ActivationModel {
    enum ActivationState {
        Activated,
        Deactivated,
        Unsupported,
        Unknown
    }

    enum EnablementState {
        Enabled,
        Disabled,
    }

    final class ActivationStatus {

        public final EnablementState enablement;
        public final ActivationState activation;

        /**
         * A disabled status always carries Unknown activation, so all disabled statuses compare
         * equal to each other.
         */
        public static ActivationStatus disabledStatus() {
            return new ActivationStatus(EnablementState.Disabled, ActivationState.Unknown);
        }

        /**
         * An enabled status keeps whatever activation state it is given.
         */
        public static ActivationStatus enabledStatus(ActivationState activationState) {
            return new ActivationStatus(EnablementState.Enabled, activationState);
        }

        public ActivationStatus(EnablementState enablement, ActivationState activationState) {
            this.enablement = enablement;
            this.activation = activationState;
        }

        /**
         * Two statuses are equal when both fields match, with Objects.equals letting null fields
         * compare equal; hashCode hashes the same two fields to stay consistent.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }

            if (!(other instanceof ActivationStatus)) {
                return false;
            }

            ActivationStatus status = (ActivationStatus)other;
            return Objects.equals(enablement, status.enablement) &&
                    Objects.equals(activation, status.activation);
        }

        @Override
        public int hashCode() {
            return Objects.hash(enablement, activation);
        }
    }
}
