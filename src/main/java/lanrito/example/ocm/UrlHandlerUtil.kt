package lanrito.example.ocm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Utility class for handling different URL schemes and intents
 */
object UrlHandlerUtil {
    private const val TAG = "UrlHandlerUtil"
    
    /**
     * Main handler for URLs
     * Returns true if the URL was handled, false otherwise
     */
    fun handleUrl(context: Context, url: String): Boolean {
        // Branches are tried top to bottom and the first matching prefix wins. Prefix checks are
        // case-sensitive, so "TEL:" falls through to the generic branch. A false result means the
        // WebView should load the URL itself, and it is also returned whenever an attempt fails.
        when {
            // Phone links (tel:)
            url.startsWith("tel:") -> {
                try {
                    // ACTION_DIAL only pre-fills the dialer and does not place the call.
                    val intent = Intent(Intent.ACTION_DIAL).apply {
                        data = Uri.parse(url)
                    }
                    context.startActivity(intent)
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to handle phone link: $url", e)
                    Toast.makeText(context, "Unable to open phone: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            
            // Email links (mailto:)
            url.startsWith("mailto:") -> {
                try {
                    // With SENDTO, the mailto: data limits the choice to apps that handle that
                    // scheme.
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse(url)
                    }
                    context.startActivity(intent)
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to handle email link: $url", e)
                    Toast.makeText(context, "Unable to open email: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            
            // SMS links (sms:)
            url.startsWith("sms:") -> {
                try {
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse(url)
                    }
                    context.startActivity(intent)
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to handle SMS link: $url", e)
                    Toast.makeText(context, "Unable to open SMS: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            
            // Telegram links (tg:// or telegram://)
            url.startsWith("tg://") || url.startsWith("telegram://") -> {
                // Telegram links are special custom scheme - always try to open in Telegram app
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // A null result means no installed activity accepts this URI, so the web
                    // fallback is used instead of letting startActivity throw.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                        return true
                    } else {
                        // If Telegram app is not installed, convert to https://t.me/ format and open in a browser
                        val webUrl = when {
                            url.startsWith("tg://") -> url.replace("tg://", "https://t.me/")
                            url.startsWith("telegram://") -> url.replace("telegram://", "https://t.me/")
                            else -> url
                        }
                        // The converted URL is opened externally, not returned to the WebView.
                        return openInExternalBrowser(context, webUrl)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to handle Telegram link: $url", e)
                    Toast.makeText(context, "Unable to open Telegram: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            
            // WhatsApp links (whatsapp://)
            url.startsWith("whatsapp://") -> {
                // WhatsApp links are special custom scheme - always try to open in WhatsApp app
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                        return true
                    } else {
                        // If WhatsApp app is not installed, convert to https://wa.me/ format and open in a browser
                        val webUrl = url.replace("whatsapp://", "https://wa.me/")
                        return openInExternalBrowser(context, webUrl)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to handle WhatsApp link: $url", e)
                    Toast.makeText(context, "Unable to open WhatsApp: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            
            // Regular HTTP/HTTPS links
            url.startsWith("http://") || url.startsWith("https://") -> {
                // Allow the WebView to handle the HTTP/HTTPS URL
                return false
            }
            
            // JavaScript links - always handle in WebView
            url.startsWith("javascript:") -> {
                // Always let WebView handle JavaScript links
                return false
            }
            
            // Other custom schemes
            else -> {
                // Try to open with any available app for custom schemes
                try {
                    // This catches every scheme not matched above. With no handler, the user is
                    // told and the URL is not passed back for loading.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                        return true
                    } else {
                        Log.w(TAG, "No app can handle link: $url")
                        Toast.makeText(context, "No app found to open this link", Toast.LENGTH_SHORT).show()
                        return false
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to handle external link: $url", e)
                    Toast.makeText(context, "Unable to open link: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
        }
    }
    
    /**
     * Returns true only when the feature flag is on and the URL's host contains one of the listed
     * domains.
     */
    fun shouldOpenExternally(url: String): Boolean {
        // With the flag off, every URL stays in-app regardless of its domain.
        if (!MainActivity.enableExternalBrowserForSpecificLinks) {
            return false
        }
        
        // Domains that should open in an external browser
        val externalDomains = listOf(
            "youtube.com", "maps.google.com", "play.google.com", 
            "facebook.com", "twitter.com",
            // Telegram and WhatsApp domains that might be handled in browser if apps aren't installed
            "telegram.org", "t.me", "telegram.me",
            "whatsapp.com", "wa.me", "chat.whatsapp.com", "api.whatsapp.com"
        )
        
        // Get the host from the URL and check if it's in the external domains list
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            Log.e(TAG, "URL parsing error: $url", e)
            return false
        }
        // URIs without a host, such as "mailto:x" or relative paths, never open externally.
        val host = uri.host ?: return false
        
        // This is a case-insensitive substring match, not an exact host match. "m.youtube.com"
        // matches, and so does any host merely containing an entry such as "t.me".
        return externalDomains.any { domain -> host.contains(domain, ignoreCase = true) }
    }
    
    // Open URL in an external browser app
    fun openInExternalBrowser(context: Context, url: String): Boolean {
        // Unlike the app-specific branches, no resolveActivity check is made here. A missing
        // handler surfaces as an exception, which yields false plus a toast.
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Unable to open link in external browser: $url", e)
            Toast.makeText(context, "Unable to open browser: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
