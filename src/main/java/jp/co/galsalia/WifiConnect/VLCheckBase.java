package jp.co.galsalia.WifiConnect;

/**
 * Base of VLCheck. Nothing calls through it, so it holds nothing.
 */
public abstract class VLCheckBase {
}
