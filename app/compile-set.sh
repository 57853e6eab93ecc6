#!/bin/bash
# Stages the compile set: the first commit's sources (and what the issues add) as links under
# <out>, leaving out every file that README.md's section "Files still out of the build" names
# in backticks (paths below src/main/java). With mode "all" nothing is left out.
set -euo pipefail
mode=$1 src=$2 readme=$3 out=$4
rm -rf "$out"
mkdir -p "$out"
cp -as "$src/." "$out/"
if [ "$mode" != all ]; then
  awk '/^## Files still out of the build/{p=1; next} /^## /{p=0} p' "$readme" \
    | { grep -oE '`[^`]+\.(kt|java)`' || true; } | tr -d '`' | while read -r f; do
      rm -f "$out/$f"
    done
fi
echo "compile set ($mode): $(find "$out" \( -name '*.kt' -o -name '*.java' \) | wc -l) files"
