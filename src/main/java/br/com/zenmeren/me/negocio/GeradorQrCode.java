/*
 * Deprecated alias that inherits all QR code behaviour from GeradorQRCodeNFCe unchanged.
 */
package br.com.zenmeren.me.negocio;

@Deprecated
public class GeradorQrCode extends GeradorQRCodeNFCe {


}
