#!/usr/bin/env python3
"""Run from the project root. Writes src/main/resources/unicode-labels-15.json, the tables
DetailLabels reads, from the Unicode 15.0 Character Database of Debian's unicode-data package
(apt-get install unicode-data; /usr/share/unicode).

combining: canonical combining class (non-zero only); decompose: full canonical decomposition
(Hangul syllables are left to DetailLabels' arithmetic); compose: primary composites; fold: full
case folding (statuses C and F); search_ranges: code point ranges of letters, marks and numbers;
whitespace: the White_Space property.
"""
import json
import sys

UCD = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/unicode"


def lines(name):
    with open(f"{UCD}/{name}", encoding="utf-8") as source:
        for line in source:
            line = line.split("#", 1)[0].strip()
            if line:
                yield [field.strip() for field in line.split(";")]


def points(field):
    first, _, last = field.partition("..")
    return range(int(first, 16), int(last or first, 16) + 1)


category, combining, canonical = {}, {}, {}
start = None
for fields in lines("UnicodeData.txt"):
    cp = int(fields[0], 16)
    if fields[1].endswith(", First>"):
        start = cp
        continue
    for point in range(start if fields[1].endswith(", Last>") else cp, cp + 1):
        category[point] = fields[2]
    if int(fields[3]):
        combining[cp] = int(fields[3])
    if fields[5] and not fields[5].startswith("<"):
        canonical[cp] = [int(part, 16) for part in fields[5].split()]

excluded = {cp for fields in lines("DerivedNormalizationProps.txt")
            if fields[1] == "Full_Composition_Exclusion" for cp in points(fields[0])}


def full(cp):
    return [part for child in canonical[cp] for part in full(child)] if cp in canonical else [cp]


fold = {int(fields[0], 16): [int(part, 16) for part in fields[2].split()]
        for fields in lines("CaseFolding.txt") if fields[1] in ("C", "F")}
whitespace = sorted(cp for fields in lines("PropList.txt") if fields[1] == "White_Space" for cp in points(fields[0]))

ranges = []
for cp in sorted(point for point, value in category.items() if value[0] in "LMN"):
    if ranges and ranges[-1][1] == cp - 1:
        ranges[-1][1] = cp
    else:
        ranges.append([cp, cp])

tables = {
    "combining": {str(cp): value for cp, value in sorted(combining.items())},
    "compose": {f"{parts[0]},{parts[1]}": cp for cp, parts in sorted(canonical.items())
                if len(parts) == 2 and cp not in excluded},
    "decompose": {str(cp): full(cp) for cp in sorted(canonical)},
    "fold": {str(cp): value for cp, value in sorted(fold.items())},
    "search_ranges": ranges,
    "whitespace": whitespace,
}
with open("src/main/resources/unicode-labels-15.json", "w", encoding="utf-8") as output:
    json.dump(tables, output, separators=(",", ":"))
    output.write("\n")
