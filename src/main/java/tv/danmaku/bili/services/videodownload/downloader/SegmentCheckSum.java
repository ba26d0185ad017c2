/*
 * Stores, for one segment, its length and one MD5 hex string per 4 MB block, indexed like
 * FileBlock block indexes. It is persisted as JSON under "length" and "block_list". Hashes are
 * added in block order. A block counts as matching only when a non-empty stored hash equals the
 * hex form of the given digest.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.android.util.JSONParcelableHelper;
import tv.danmaku.bili.utils.HexHelper;

 public class SegmentCheckSum implements JSONParcelable {
	private static final String BUNDLE_SEGMENT_LENGTH = "length";
	private static final String BUNDLE_BLOCK_LIST = "block_list";

	public ArrayList<BlockHash> mBlockList = new ArrayList<BlockHash>();
	public long mSegmentLength;

	public final void clear() {
		mSegmentLength = 0;
		mBlockList.clear();
	}

	public final boolean hasDigest(int blockIndex) {
		// Only checks that an entry exists at the index. The entry's hash may still be empty.
		return blockIndex < mBlockList.size();
	}

	public final boolean isDigestEqual(int blockIndex, byte[] digestTarget) {
		boolean digestEquals = false;
		// Gives false for a null or too-short digest, an index past the list, or a missing or
		// empty stored hash. Only the first 16 bytes are compared, and the hex comparison ignores
		// case.
		if (digestTarget != null && digestTarget.length >= FileBlock.DIGEST_LENGTH && blockIndex < mBlockList.size()) {
			BlockHash blockHash = mBlockList.get(blockIndex);
			if (blockHash != null && !TextUtils.isEmpty(blockHash.mHashHex)) {
				String digestHex = HexHelper.toHex(digestTarget, FileBlock.DIGEST_LENGTH);
				digestEquals = blockHash.mHashHex.equalsIgnoreCase(digestHex);
			}
		}
		return digestEquals;
	}

	public final void setBlockHash(int blockIndex, byte[] digestSource) {
		String digestHex = HexHelper.toHex(digestSource, FileBlock.DIGEST_LENGTH);
		// Replaces an existing entry or appends exactly the next one. With two entries, index 1
		// replaces, index 2 appends and index 3 throws.
		if (blockIndex < mBlockList.size()) {
			mBlockList.get(blockIndex).mHashHex = digestHex;
		} else if (blockIndex == mBlockList.size()) {
			mBlockList.add(new BlockHash(digestHex));
		} else {
			throw new IndexOutOfBoundsException("invalid block hash");
		}
	}

	public static class BlockHash implements JSONParcelable {
		private static final String BUNDLE_HASH = "hash";

		public String mHashHex;

		public BlockHash() {
			// needed
		}

		public BlockHash(String hashHex) {
			mHashHex = hashHex;
		}

		@Override
		public final void readFromJSONObject(JSONObject jObject) throws JSONException {
			// A missing key gives an empty string, which isDigestEqual treats as having no hash.
			mHashHex = jObject.optString(BUNDLE_HASH);
		}

		@Override
		public final void writeToJSONObject(JSONObject jObject) throws JSONException {
			jObject.put(BUNDLE_HASH, mHashHex);
		}
	}

	@Override
	public final void readFromJSONObject(JSONObject jObject) throws JSONException {
		// A missing length reads as 0. The block list is replaced by whatever the helper returns
		// for "block_list".
		mSegmentLength = jObject.optLong(BUNDLE_SEGMENT_LENGTH);
		mBlockList.clear();
		mBlockList = JSONParcelableHelper.readArrayListFromJSONObject(jObject, BUNDLE_BLOCK_LIST, BlockHash.class, mBlockList);
	}

	@Override
	public final void writeToJSONObject(JSONObject jObject) throws JSONException {
		jObject.put(BUNDLE_SEGMENT_LENGTH, mSegmentLength);
		JSONParcelableHelper.writeArrayListToJSONObject(jObject, BUNDLE_BLOCK_LIST, mBlockList);
	}
}
