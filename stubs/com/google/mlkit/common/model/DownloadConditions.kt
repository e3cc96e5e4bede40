// Plain stand-in for ML Kit's DownloadConditions (ML Kit is not served and its models come from outside at
// run time). No model is ever fetched here, so the conditions hold nothing.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
