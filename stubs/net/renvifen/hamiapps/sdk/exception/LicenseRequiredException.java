// Stand-in for the Hami Apps SDK exception of the same name; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk.exception;

public class LicenseRequiredException extends Exception
{
}
