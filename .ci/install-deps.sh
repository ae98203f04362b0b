#!/bin/sh
# Debian packages the Maven build needs: aapt (resources and R), the API-29 framework resources it
# links against, unzip (AARs). Runs as root; apt-get update only when a package is missing.
set -e
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
fi
