#!/usr/bin/env python3
"""Builds the resources with Debian's aapt (v1): the app's res and the AARs' res make target/resources.ap_
(read by Robolectric), R for ru.ralvitor.demoshift and an R per library package (its own R.txt, the app's ids)."""
import os, re, subprocess, sys, zipfile

target = sys.argv[1]
res_root, gen, symbols = f"{target}/aar-res", f"{target}/generated-sources/r", f"{target}/r-txt"
for d in (res_root, gen, symbols, f"{target}/assets"):
    os.makedirs(d, exist_ok=True)


def rewrite(name, text):
    """aapt 1 rejects some aapt2 forms; these rewrites keep their meaning."""
    if "/values" in name:
        text = re.sub(r"<id\b", '<item type="id"', text).replace("</id>", "</item>")
        text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m[0]), text)
    if "/layout" in name:
        text = text.replace('"@id/', '"@+id/')
    return text


res_dirs, libraries = [], []
aars = open(f"{target}/aars-main.txt").read().strip().split(":")
for aar in aars:
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1]
        if "R.txt" in z.namelist() and z.read("R.txt").strip():
            libraries.append((package, z.read("R.txt").decode()))
        files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not files:
            continue
        out = f"{res_root}/{os.path.basename(aar)[:-4]}"
        for n in files:
            os.makedirs(os.path.dirname(f"{out}/{n}"), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                data = rewrite(n, data.decode()).encode()
            with open(f"{out}/{n}", "wb") as f:
                f.write(data)
        res_dirs += ["-S", f"{out}/res"]

subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", *res_dirs, "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen, "--output-text-symbols", symbols, "-F", f"{target}/resources.ap_"], check=True)


def parse(text):
    """R.txt lines 'int[] styleable Name { .. }' / 'int type name value' -> {(type, name): (java type, value)}."""
    table = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


ids = parse(open(f"{symbols}/R.txt").read())
for package, text in libraries:
    classes = {}
    for key in parse(text):
        if key in ids:
            kind, value = ids[key]
            classes.setdefault(key[0], []).append(f"    public static final {kind} {key[1]} = {value};")
    path = f"{gen}/{package.replace('.', '/')}"
    os.makedirs(path, exist_ok=True)
    with open(f"{path}/R.java", "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for kind, fields in classes.items():
            f.write(f"  public static final class {kind} {{\n" + "\n".join(fields) + "\n  }\n")
        f.write("}\n")
