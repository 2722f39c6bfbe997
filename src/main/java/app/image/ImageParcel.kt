/*
 * Wraps a Parcelable payload together with a MIME type string so both can be sent through a
 * Parcel. The payload constructor always sets the PNG type constant, while CREATOR rebuilds an
 * instance through the Parcel constructor, which must read the fields in the same order
 * writeToParcel writes them: the string first, then the payload.
 */
package app.image

import android.os.Parcel
import android.os.Parcelable

/**
 * MIME type plus a serialized payload for custom [android.os.Parcelable] objects.
 *
 * Note: custom types still require `CREATOR`, and must be available in the receiving app.
 */
class ImageParcel : Parcelable {
    @JvmField val mimeType: String?
    @JvmField val payload: Parcelable?

    constructor(payload: Parcelable?) : super() {
        mimeType = MIME_TYPE_PNG
        this.payload = payload
    }

    constructor(src: Parcel) : super() {
        mimeType = src.readString()
        // The payload is resolved with the app context's class loader, so the payload's class has
        // to be loadable from there.
        payload = src.readParcelable<Parcelable>(AppContextHolder.context().getClassLoader())
    }

    override fun describeContents(): Int {
        return payload?.describeContents() ?: 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(mimeType)
        out.writeParcelable(payload, flags)
    }

    companion object {
        private const val MIME_TYPE_PNG = "image/png"

        @JvmField val CREATOR: Parcelable.Creator<ImageParcel> = object : Parcelable.Creator<ImageParcel> {
            override fun createFromParcel(source: Parcel): ImageParcel {
                return ImageParcel(source)
            }

            override fun newArray(size: Int): Array<ImageParcel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
