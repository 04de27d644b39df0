#!/usr/bin/env python3
"""Compiles the app's sources outside Maven and writes each file's errors apart.

  build/errors.py [--all] [--out DIR]   errors of the files in the build (or of --all files,
                                         regardless of build/excluded.txt), one file each under
                                         DIR (default target/errors), as DIR/<path>.txt
  build/errors.py --update              finds the largest set of first-commit files that compiles
                                         and rewrites build/excluded.txt with the rest
  build/errors.py --count               prints how many first-commit files are in the build

Needs one `mvn compile` (or `mvn generate-sources`) first: it takes the class path, the AAR
classes and the Kotlin compiler from there. Runs can go side by side: each works in its own
temporary folder.
"""
import os, re, shutil, subprocess, sys, tempfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(TOP, "src/main/java")
EXCLUDED = os.path.join(TOP, "build/excluded.txt")
TARGET = os.path.join(TOP, "target")
M2 = os.path.expanduser("~/.m2/repository")
KOTLIN = "2.2.21"
FIRST_COMMIT_FILES = 1880


def first_commit_sources():
    out = subprocess.run(["git", "-C", TOP, "ls-tree", "-r", "--name-only",
                          subprocess.run(["git", "-C", TOP, "rev-list", "--max-parents=0", "HEAD"],
                                         capture_output=True, text=True).stdout.split()[-1],
                          "src/main/java"], capture_output=True, text=True).stdout.split()
    return [p[len("src/main/java/"):] for p in out]


def read_excluded():
    if not os.path.exists(EXCLUDED):
        return set()
    return {l.strip() for l in open(EXCLUDED) if l.strip() and not l.startswith("#")}


def all_sources():
    files = []
    for root, _, names in os.walk(SRC):
        for n in names:
            if n.endswith((".kt", ".java")):
                files.append(os.path.relpath(os.path.join(root, n), SRC))
    return sorted(files)


def stub_sources():
    files = []
    for root, _, names in os.walk(os.path.join(TOP, "stubs")):
        for n in names:
            if n.endswith((".kt", ".java")):
                files.append(os.path.join(root, n))
    return files


def classpath():
    cp_file = os.path.join(TARGET, "errors-cp.txt")
    if not os.path.exists(cp_file):
        subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(TOP, "pom.xml"), "dependency:build-classpath",
                        "-Dmdep.outputFile=" + cp_file, "-Dmdep.includeScope=compile"], check=True)
    cp = [p for p in open(cp_file).read().strip().split(":") if p.endswith(".jar")]
    return cp + [os.path.join(TARGET, "aar-classes")]


def compiler_cp():
    k = os.path.join(M2, "org/jetbrains/kotlin")
    return ":".join([
        f"{k}/kotlin-compiler-embeddable/{KOTLIN}/kotlin-compiler-embeddable-{KOTLIN}.jar",
        f"{k}/kotlin-stdlib/{KOTLIN}/kotlin-stdlib-{KOTLIN}.jar",
        f"{k}/kotlin-script-runtime/{KOTLIN}/kotlin-script-runtime-{KOTLIN}.jar",
        f"{k}/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar",
        f"{k}/kotlin-daemon-embeddable/{KOTLIN}/kotlin-daemon-embeddable-{KOTLIN}.jar",
        f"{M2}/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar",
        f"{M2}/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar",
        f"{M2}/org/jetbrains/annotations/13.0/annotations-13.0.jar"])


ERR = re.compile(r"^(?:e: )?(?:file://)?([^:\s]+\.(?:kt|java)):(\d+):(?:(\d+):)?\s*(?:error:)?\s*(.*)$")


def run_kotlinc(work, files, out):
    args = ["java", "-Xmx6g", "-cp", compiler_cp(), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
            "-no-stdlib", "-no-reflect", "-jvm-target", "17", "-Xjvm-default=all", "-nowarn",
            "-cp", ":".join(classpath()), "-d", out] + files
    p = subprocess.run(args, capture_output=True, text=True)
    return p.returncode, p.stdout + p.stderr


def javac_once(files, cp, srcpath, out, timeout):
    args = ["javac", "-J-Xmx2g", "-nowarn", "-proc:none", "-implicit:none", "-Xmaxerrs", "100000",
            "-encoding", "UTF-8", "--release", "17", "-cp", cp, "-sourcepath", srcpath, "-d", out] + files
    try:
        p = subprocess.run(args, capture_output=True, text=True, timeout=timeout)
        return p.returncode, p.stdout + p.stderr
    except subprocess.TimeoutExpired:
        return None, ""


def run_javac(files, extra_cp, out):
    """javac in chunks side by side; javac's error recovery can take for ever on deeply nested calls
    of missing methods, so a chunk that times out is split, and a lone file that still does is
    reported as such."""
    from concurrent.futures import ThreadPoolExecutor
    srcpath = os.path.join(out, "..", "jsrc")
    shutil.rmtree(srcpath, ignore_errors=True)
    for f in files:  # the sources javac may read for the files it is not given
        rel = package_path(f)
        os.makedirs(os.path.join(srcpath, os.path.dirname(rel)), exist_ok=True)
        os.symlink(f, os.path.join(srcpath, rel))
    cp = ":".join(extra_cp + classpath())

    def run(chunk, timeout):
        code, text = javac_once(chunk, cp, srcpath, out, timeout)
        if code is None and len(chunk) == 1:
            return 1, f"{chunk[0]}:1: error: javac did not finish attributing this file in {timeout}s " \
                      "(its error recovery on nested calls of missing methods)\n", []
        return (0, "", chunk) if code is None else (code, text, [])

    jobs = int(os.environ.get("ERRORS_JOBS", "6"))
    chunks = [files[i:i + 12] for i in range(0, len(files), 12)]
    with ThreadPoolExecutor(max_workers=jobs) as pool:
        results = list(pool.map(lambda c: run(c, 45), chunks))
        # the chunks that timed out, file by file
        slow = [[f] for r in results for f in r[2]]
        results += list(pool.map(lambda c: run(c, 30), slow))
    return max([r[0] for r in results] or [0]), "".join(r[1] for r in results)


PKG = re.compile(r"^\s*package\s+([\w.]+)\s*;", re.M)


def package_path(f):
    m = PKG.search(open(f, encoding="utf-8", errors="replace").read())
    pkg = m.group(1).replace(".", "/") + "/" if m else ""
    return pkg + os.path.basename(f)


def split_errors(output, mapping):
    """Maps 'path:line: error' lines back to src-relative paths; returns {rel: [lines]}."""
    errors = {}
    current = None
    for line in output.splitlines():
        m = ERR.match(line)
        if m and ("error" in line or line.startswith("e: ")):
            current = mapping.get(os.path.realpath(os.path.join(TOP, m.group(1))))
            if current is None:
                current = "<other>"
            errors.setdefault(current, []).append(line)
        elif line.startswith(("w: ", "warning:")) or "warning:" in line[:200]:
            current = None
        elif current is not None and line.strip():
            errors[current].append(line)
    return errors


def r_java(work):
    """R from build/aapt.sh (the app's res and the AARs' res), written under target/."""
    subprocess.run(["sh", os.path.join(TOP, "build/aapt.sh"), TARGET], cwd=TOP, check=True,
                   stdout=subprocess.DEVNULL)
    return [os.path.join(TARGET, "generated-sources/r/com/synoria/capture/R.java")]


def compile_set(work, rels, fixed):
    """One pass: kotlinc over all, then javac over the Java files. Returns (errors, stage)."""
    rels = [r for r in rels if os.path.exists(os.path.join(SRC, r))]
    mapping = {os.path.realpath(os.path.join(SRC, r)): r for r in rels}
    for f in fixed:
        mapping[os.path.realpath(f)] = "<stubs or R>/" + os.path.relpath(f, TOP)
    kout = os.path.join(work, "kotlin-classes")
    shutil.rmtree(kout, ignore_errors=True)
    os.makedirs(kout)
    files = [os.path.join(SRC, r) for r in rels] + fixed
    kt = [f for f in files if f.endswith(".kt")]
    code, out = run_kotlinc(work, files, kout) if kt else (0, "")
    errs = split_errors(out, mapping)
    if code != 0:
        if not errs:
            errs = {"<kotlinc>": [out[-5000:]]}
        return errs, "kotlin"
    jout = os.path.join(work, "java-classes")
    shutil.rmtree(jout, ignore_errors=True)
    os.makedirs(jout)
    java = [f for f in files if f.endswith(".java")]
    code, out = run_javac(java, [kout], jout)
    errs = split_errors(out, mapping)
    if code != 0 and not errs:
        errs = {"<javac>": [out[-5000:]]}
    return errs, "java"


def write_errors(errs, outdir):
    shutil.rmtree(outdir, ignore_errors=True)
    os.makedirs(outdir)
    summary = []
    for rel, lines in sorted(errs.items()):
        path = os.path.join(outdir, rel.strip("<>").replace("<", "") + ".txt")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(lines) + "\n")
        summary.append(f"{sum(1 for l in lines if 'error' in l or l.startswith('e: '))}\t{rel}")
    with open(os.path.join(outdir, "SUMMARY.tsv"), "w") as f:
        f.write("\n".join(summary) + "\n")
    print(f"{len(errs)} files with errors; see {outdir}/SUMMARY.tsv")


def count():
    first = first_commit_sources()
    n = sum(1 for r in first if r not in read_excluded() and os.path.exists(os.path.join(SRC, r)))
    print(f"in build: {n} of {FIRST_COMMIT_FILES} first-commit source files")


def main():
    argv = sys.argv[1:]
    if "--count" in argv:
        return count()
    outdir = argv[argv.index("--out") + 1] if "--out" in argv else os.path.join(TARGET, "errors")
    outdir = os.path.abspath(outdir)
    work = tempfile.mkdtemp(prefix="errors-")
    fixed = r_java(work) + stub_sources()
    try:
        if "--update" in argv:
            included = [r for r in all_sources()]
            if "--from" in argv:  # start from a list of files known to be free of errors
                start = {l.strip() for l in open(argv[argv.index("--from") + 1]) if l.strip()}
                included = [r for r in included if r in start]
            first = set(first_commit_sources())
            while True:
                errs, stage = compile_set(work, included, fixed)
                bad = {r for r in errs if not r.startswith("<")}
                print(f"{stage}: {len(included)} files, {len(bad)} with errors", flush=True)
                if not errs:
                    break
                if not bad:
                    write_errors(errs, outdir)
                    sys.exit("errors outside the app's files: fix them first")
                included = [r for r in included if r not in bad and os.path.exists(os.path.join(SRC, r))]
            excluded = sorted(set(all_sources()) - set(included))
            new_in_excluded = [r for r in excluded if r not in first]
            with open(EXCLUDED, "w") as f:
                f.write("".join(r + "\n" for r in excluded))
            if new_in_excluded:
                print("not first-commit files that do not compile:", *new_in_excluded, sep="\n  ")
            count()
        else:
            rels = all_sources() if "--all" in argv else [r for r in all_sources() if r not in read_excluded()]
            errs, stage = compile_set(work, rels, fixed)
            if "--all" in argv and stage == "kotlin":
                # kotlinc stopped, so javac did not run: give each Java file javac's errors too,
                # against the Kotlin classes of the last good build.
                java = [os.path.join(SRC, r) for r in rels if r.endswith(".java")] + [f for f in fixed if f.endswith(".java")]
                jout = os.path.join(work, "java-classes")
                os.makedirs(jout, exist_ok=True)
                mapping = {os.path.realpath(os.path.join(SRC, r)): r for r in rels}
                code, out = run_javac(java, [os.environ.get("ERRORS_KOTLIN_CLASSES", os.path.join(TARGET, "classes"))], jout)
                for rel, lines in split_errors(out, mapping).items():
                    errs.setdefault(rel, []).extend(lines)
            write_errors(errs, outdir)
    finally:
        shutil.rmtree(work, ignore_errors=True)


if __name__ == "__main__":
    main()
