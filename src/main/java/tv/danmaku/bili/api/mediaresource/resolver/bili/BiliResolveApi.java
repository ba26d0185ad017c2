/*
 * Fetches and parses the XML play index that lists a video's segments. One method registers
 * android.sax listeners under a "video" root, downloads the index over HTTP unless a stream is
 * supplied, and streams it through a SAX reader. The listeners collect segments, error messages
 * and a few extra string fields into a PlayIndex. They share the segment list and fill in the last
 * segment added, so url, length and size only land on a segment opened by a preceding durl
 * element. An index without segments is turned into a ResolveException.
 */
package tv.danmaku.bili.api.mediaresource.resolver.bili;

import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.StringHelper;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;
import tv.danmaku.org.apache.commons.io.IOUtils;

public class BiliResolveApi {
    private static final String TAG = "BiliResolveApi";
    private static final boolean ENABLE_VERBOSE = false;

    /**
     * Convenience overload that always downloads the index from indexUrl.
     */
    public static PlayIndex resolvePlayIndexByIndexUrl(Context context, String from, String typeTag,
                                                       String indexUrl, String userAgent) throws ResolveException {
        return resolvePlayIndexByIndexUrl(context, from, typeTag, indexUrl, userAgent, null);
    }

    /**
     * Returns the parsed PlayIndex, or null when the HTTP call yields no content stream; IO, HTTP
     * and SAX failures are rethrown as ResolveException. The stream, whether passed in or
     * downloaded, is closed before returning, so callers must not reuse inStream.
     */
    public static PlayIndex resolvePlayIndexByIndexUrl(Context context, String from, String typeTag,
                                                       String indexUrl, String userAgent, InputStream inStream) throws ResolveException {
        final PlayIndex playIndex = new PlayIndex(from, typeTag);

        InputStream is = inStream;
        try {
            DebugLog.v(TAG, indexUrl);
            // Sets a process-wide system property so XMLReaderFactory.createXMLReader below builds
            // the xmlpull SAX2 driver; it must run before that call.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            final RootElement xRoot = new RootElement("video");
            Element xFrom = xRoot.getChild("from");
            Element xDurl = xRoot.getChild("durl");

            // Replaces the index's segment list with a new one; the listeners reach it through
            // this final local.
            playIndex.mSegmentList = new ArrayList<Segment>();
            final ArrayList<Segment> segmentList = playIndex.mSegmentList;
            // Collects every non-empty message element; only the first is used in the empty-index
            // error.
            final ArrayList<String> errorMessages = new ArrayList<String>();


            xFrom.setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                }
            });

            // Each durl start tag opens a new Segment; the url, length and size listeners then
            // write into the most recently added one, so one durl element maps to one segment in
            // document order.
            xDurl.setStartElementListener(new StartElementListener() {
                public void start(Attributes attrs) {
                    Segment segment = new Segment();
                    segmentList.add(segment);
                }
            });

            xDurl.getChild("url").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    int segmentCount = segmentList.size();
                    // Guards against an empty list; these child listeners only fire inside durl,
                    // after its start listener has added a segment.
                    if (segmentCount > 0) {
                        Segment segment = segmentList.get(segmentCount - 1);
                        segment.mUrl = StringHelper.dup(body);
                    }
                }
            });

            xDurl.getChild("length").setTextElementListener(new TextElementListener() {

                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    int segmentCount = segmentList.size();
                    if (segmentCount > 0) {
                        Segment segment = segmentList.get(segmentCount - 1);
                        // Only the integer part is parsed: "12.5" has its dot at index 2 and
                        // becomes "12", giving 12. A leading dot as in ".5" is not cut because
                        // dotPos is 0, so the whole text fails to parse and takes the fallback.
                        int dotPos = body.indexOf('.');
                        String digitString = body;
                        if (dotPos > 0) {
                            digitString = body.substring(0, dotPos);
                        }

                        int duration;
                        try {
                            duration = Integer.valueOf(digitString);
                        } catch (NumberFormatException e) {
                            // Unparseable length text, including values beyond int range, falls
                            // back to 360000 (100 * 60 * 60) instead of failing the parse.
                            duration = 100 * 60 * 60;
                        }
                        segment.mDuration = duration;
                    }
                }
            });


            xDurl.getChild("size").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    int segmentCount = segmentList.size();
                    if (segmentCount > 0) {
                        Segment segment = segmentList.get(segmentCount - 1);

                        // Same integer-part rule as length; unparseable or int-overflowing sizes
                        // such as "3000000000" become 0.
                        int dotPos = body.indexOf('.');
                        String digitString = body;
                        if (dotPos > 0) {
                            digitString = body.substring(0, dotPos);
                        }

                        int bytes;
                        try {
                            bytes = Integer.valueOf(digitString);
                        } catch (NumberFormatException e) {
                            bytes = 0;
                        }
                        segment.mBytes = bytes;
                    }
                }
            });

            // backup_url/url bodies are dropped; android.sax matches the exact element path, so
            // only a direct durl/url child sets a segment's url.
            xDurl.getChild("backup_url").getChild("url").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    // ignore backup_url
                }
            });


            xRoot.getChild("message").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    if (!TextUtils.isEmpty(body)) {
                        errorMessages.add(body);
                    }
                }
            });

            // Non-empty stream, letv_vid and letv_vtype bodies are copied into mExtraInfo keyed by
            // their element name; empty ones leave no key.
            xRoot.getChild("stream").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    if (!TextUtils.isEmpty(body)) {
                        playIndex.mExtraInfo.put("stream", body);
                    }
                }
            });

            xRoot.getChild("letv_vid").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    if (!TextUtils.isEmpty(body)) {
                        playIndex.mExtraInfo.put("letv_vid", body);
                    }
                }
            });

            xRoot.getChild("letv_vtype").setTextElementListener(new TextElementListener() {
                @Override
                public void start(Attributes attributes) {
                }

                @Override
                public void end(String body) {
                    if (!TextUtils.isEmpty(body)) {
                        playIndex.mExtraInfo.put("letv_vtype", body);
                    }
                }
            });

            // A caller-supplied stream skips the HTTP request; the User-Agent header is only sent
            // when one is given.
            if (is == null) {
                HttpGet httpGet = new HttpGet(indexUrl);
                if (!TextUtils.isEmpty(userAgent)) {
                    httpGet.addHeader("User-Agent", userAgent);
                }
                is = HttpManager.executeForContent(context, httpGet);
            }

            if (is == null) {
                return null;
            }

            InputSource xmlStream = new InputSource(is);
            // Tells the parser to decode the byte stream as UTF-8.
            xmlStream.setEncoding("UTF-8");

            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(xRoot.getContentHandler());
            xr.parse(xmlStream);

            if (playIndex.isSegmentListEmpty()) {
                StringBuilder buffer = new StringBuilder();
                // append error message if exists
                if (!errorMessages.isEmpty()) {
                    String errorMessage = errorMessages.get(0);
                    buffer.append(errorMessage).append(":");
                }

                // append index url
                buffer.append(indexUrl);
                throw new ResolveException(buffer.toString());
            }
        } catch (IOException e) {
            throw new ResolveException(e);
        } catch (HttpException e) {
            throw new ResolveException(e);
        } catch (SAXException e) {
            throw new ResolveException(e);
        } finally {
            // Runs on success, on exceptions and on the null early return alike, closing whichever
            // stream was used.
            IOUtils.closeQuietly(is);
        }

        return playIndex;
    }
}
