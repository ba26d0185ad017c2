/*
 * Walks a byte range of a given length in 4 MB blocks, keeping a cursor made of a block index and
 * an offset inside that block. While copying from a network stream to a file it feeds an MD5
 * digest, and it can also rebuild a block's digest from the bytes on disk. The digests are
 * compared against SegmentCheckSum entries. Every move to a block resets the offset and the
 * digest, so a digest covers only the bytes read since the last move.
 */
package tv.danmaku.bili.services.videodownload.downloader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.services.videodownload.exceptions.ErrCode;
import tv.danmaku.org.apache.commons.lang3.Validate;

public class FileBlock {
	public static final int BLOCK_BYTES = 4 * 1024 * 1024; // 4MB
	public static final int DIGEST_LENGTH = 16; // MD5
	public static final long COPY_STEP = 32 * 1024;

	private long mBlockSize;
	private long mBlockBegin;
	private long mBlockEnd;
	private int mBlockIndex;
	private long mOffsetInBlock;
	private final long mTotalBytes;
	private final long mBlockCount;

	private MessageDigest mDigester;

	public FileBlock(long totalBytes, long blockIndex) {
		mTotalBytes = totalBytes;
		mBlockCount = getBlockCountByLength(totalBytes); // [0, N]
		// mBlockIndex still holds its default of 0 here, so the cursor starts at the first block.
		moveToCurrentBlock();
	}

	@SuppressWarnings("UnusedDeclaration")
	public final long copySome(DownloadContext context, InputStream inputStream, FileOutputStream outputStream, byte[] buffer)
		throws InterruptedException, DownloadException, DownloadAbortException {
		return copy(context, inputStream, outputStream, buffer, COPY_STEP);
	}

	public final long copy(DownloadContext context, InputStream inputStream, FileOutputStream outputStream, byte[] buffer, long maxToCopy)
		throws InterruptedException, DownloadException, DownloadAbortException {
		long totalCopied = 0;
		MessageDigest digester = obtinMessageDigester();

		// Copying never crosses the end of the current block. If 10 KB remain in the block and
		// maxToCopy is 32 KB, at most 10 KB are copied.
		long bytesToCopy = Math.min(mBlockSize - mOffsetInBlock, maxToCopy);
		while (bytesToCopy > 0) {
			context.checkCancellation();

			int bytesToCopyThisTime = (int) Math.min(bytesToCopy, buffer.length);
			int bytesCopied;
			try {
				bytesCopied = inputStream.read(buffer, 0, bytesToCopyThisTime);
			} catch (IOException e) {
				// A read failure becomes a DownloadException, while a write failure aborts the
				// task.
				throw new DownloadException(ErrCode.E_NETWORK_READ_ERROR, "failed to read from download stream", e);
			}
			// End of stream ends the loop early, so the return value can be less than requested.
			if (bytesCopied <= 0) {
				break;
			}
			// The digest is updated before the write, so it covers everything read from the
			// stream.
			digester.update(buffer, 0, bytesCopied);
			try {
				outputStream.write(buffer, 0, bytesCopied);
			} catch (IOException e) {
				throw new DownloadAbortException(ErrCode.E_LOCAL_IO_ERROR, "failed to write downloaded data to local file", e);
			}
			totalCopied += bytesCopied;
			bytesToCopy -= bytesCopied;
			mOffsetInBlock += bytesCopied;
		}

		return totalCopied;
	}

	public final void hashBlock(RandomAccessFile raf, byte[] buffer) throws IOException {
		// Goes back to the start of the current block and restarts the digest, then hashes the
		// block from disk. If the file is shorter than the block, it stops at end of file.
		// getDigest returns the result.
		moveToCurrentBlock();
		raf.seek(mBlockBegin);

		MessageDigest digester = obtinMessageDigester();
		digester.reset();

		long bytesToCopy = mBlockSize - mOffsetInBlock; // calculate left size

		while (bytesToCopy > 0) {
			int bytesToCopyThisTime = (int) Math.min(bytesToCopy, buffer.length);
			int bytesCopied = raf.read(buffer, 0, bytesToCopyThisTime);
			if (bytesCopied <= 0) {
				break;
			}
			digester.update(buffer, 0, bytesCopied);
			bytesToCopy -= bytesCopied;
		}
	}

	public void moveToSegmentOffset(long segmentOffset) {
		Validate.isTrue(segmentOffset >= 0);
		// For example, offset 9 437 184 (9 MB) gives block 2 with offset 1 048 576 inside it.
		int blockIndex = getBlockIndexBySegmentOffset(segmentOffset);
		moveToBlock(blockIndex);
		mOffsetInBlock = getOffsetInBlockBySegmentOffset(segmentOffset);
	}

	public final void moveToFirstBlock() {
		moveToBlock(0);
	}

	public final void moveToCurrentBlock() {
		moveToBlock(mBlockIndex);
	}

	public final boolean isBeyondLastBlock() {
		return mBlockIndex >= mBlockCount;
	}

	public final void moveToNextBlock() {
		if (mBlockIndex <= mBlockCount) {
			moveToBlock(mBlockIndex + 1);
		}
	}

	// may be used to check move to previous block
	public final boolean isBeyondFirstBlock() {
		return mBlockIndex < 0;
	}

	public final void moveToPrevBlock() {
		if (mBlockIndex >= 0) {
			moveToBlock(mBlockIndex - 1);
		}
	}

	public final void moveToBlock(int blockIndex) {
		mBlockIndex = blockIndex;
		// The last block is shorter than 4 MB when the length is not a multiple of the block size.
		// With a 10 MB length, block 2 spans 8 388 608 to 10 485 760, which is 2 MB.
		mBlockBegin = (long) mBlockIndex * BLOCK_BYTES;
		mBlockEnd = Math.min(mTotalBytes, mBlockBegin + BLOCK_BYTES);
		mOffsetInBlock = 0;
		mBlockSize = mBlockEnd - mBlockBegin;
		obtinMessageDigester().reset();
	}

	public final int getBlockIndex() {
		return mBlockIndex;
	}

	public static boolean isDigestEqual(byte[] digestSource, byte[] digestTarget) {
		return MessageDigest.isEqual(digestSource, digestTarget);
	}

	public final byte[] getDigest() {
		// MessageDigest.digest also resets the digester, so a second call without new data returns
		// the hash of empty input.
		return obtinMessageDigester().digest();
	}

	public final boolean isAtEndOfCurrentBlock() {
		return mOffsetInBlock >= mBlockSize;
	}

	public final long getLeftSize() {
		return mBlockSize - mOffsetInBlock;
	}

	public final boolean isAtEndOfWholeStream() {
		if (mBlockIndex >= mBlockCount) {
			// mBlockCount is [0, N], mBlockIndex is [-1, N]
			return true;
		} else if (mBlockIndex + 1 < mBlockCount) {
			return false;
		} else {
			return isAtEndOfCurrentBlock();
		}
	}

	public static int getBlockIndexBySegmentOffset(long segmentOffset) {
		return segmentOffset == 0 ? 0 : (int)(segmentOffset / BLOCK_BYTES);
	}

	public static int getOffsetInBlockBySegmentOffset(long segmentOffset) {
		return (int)(segmentOffset % BLOCK_BYTES);
	}

	public static long getBlockCountByLength(long totalBytes) {
		// Rounds up: a length of exactly 4 MB gives 1 block, 4 MB + 1 byte gives 2, and 0 gives 0.
		return totalBytes != 0 ? (totalBytes - 1) / BLOCK_BYTES + 1 : 0;
	}

	public final long getOffsetInFile() {
		return (long) mBlockIndex * BLOCK_BYTES + mOffsetInBlock;
	}

	/**
	 * Created lazily and reused, so resetting it in moveToBlock also affects digests obtained
	 * later.
	 */
	private MessageDigest obtinMessageDigester() {
		if (mDigester != null) {
			return mDigester;
		}
		mDigester = createMessageDigester();
		return mDigester;
	}

	private MessageDigest createMessageDigester() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			DebugLog.printStackTrace(e);
			// MD5 support is required, so a missing algorithm is rethrown as an unchecked error.
			throw new RuntimeException(e);
		}
	}
}
