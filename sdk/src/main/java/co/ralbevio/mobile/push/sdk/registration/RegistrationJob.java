package co.ralbevio.mobile.push.sdk.registration;

/**
 * The job class the registration queue names.
 */
public class RegistrationJob {
}
