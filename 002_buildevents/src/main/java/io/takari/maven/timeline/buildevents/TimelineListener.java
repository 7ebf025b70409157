/*
 * Times each mojo execution and each resolver artifact or metadata resolution, then writes a JSON
 * metrics file and a single-file HTML timeline when the Maven session ends. onEvent routes
 * execution and repository events to start and end, which pair them by Event.key() inside a Data
 * object stored in the repository session's data map. Started events wait in Data.running until a
 * matching end moves them, with end time and duration, into Data.finished. At SessionEnded,
 * sessionEnded picks an output directory, computes the critical path of projects and exports both
 * files from the finished events.
 */
package io.takari.maven.timeline.buildevents;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.ProjectDependencyGraph;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.metadata.Metadata;
import org.eclipse.aether.util.ConfigUtils;
import org.slf4j.LoggerFactory;

/**
 * One singleton instance receives every event, so per-build state is kept in the repository
 * session's Data rather than in instance fields.
 */
@Named
@Singleton
public final class TimelineListener extends AbstractEventSpy {

  static final String METRICS_OUTPUT_FILE = "maven-timeline.metrics.output.file";
  // legacy name kept for backwards compatibility
  static final String METRICS_OUTPUT_FILE_LEGACY = "maven-timeline.metrics.output";
  static final String DEFAULT_METRICS_OUTPUT_FILE = "execution-metrics.json";
  static final String TIMELINE_OUTPUT_FILE = "maven-timeline.timeline.output.file";
  // legacy name kept for backwards compatibility
  static final String TIMELINE_OUTPUT_FILE_LEGACY = "maven-timeline.timeline.output";
  static final String DEFAULT_TIMELINE_OUTPUT_FILE = "timeline/timeline.html";
  static final String DISCRIMINATOR = "maven-timeline.discriminator";
  /**
   * Unlike the other keys, this one is read from JVM system properties, not from the repository
   * session configuration.
   */
  static final String ENABLED = "maven-timeline.enabled";

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * Read once when the spy is created; Boolean.parseBoolean makes any value other than a
   * case-insensitive "true" disable all recording.
   */
  private final boolean enabled = Boolean.parseBoolean(System.getProperty(ENABLED, "true"));

  @Override
  public void onEvent(Object event) throws Exception {
    if (!enabled) {
      return;
    }
    if (event instanceof ExecutionEvent) {
      ExecutionEvent executionEvent = (ExecutionEvent) event;
      RepositorySystemSession rss = executionEvent.getSession().getRepositorySession();
      switch (executionEvent.getType()) {
        case SessionStarted:
          // Creating Data here fixes Data.start at session start, which is the zero point for the
          // relative times in the metrics file.
          getData(rss);
          break;
        case MojoStarted:
          start(getData(rss), executionEvent);
          break;
        case MojoSkipped:
        case MojoFailed:
        case MojoSucceeded:
          // Skipped, failed and succeeded mojos all close the same running event; only MojoFailed
          // also marks it as failed.
          end(getData(rss), executionEvent);
          break;
        case SessionEnded:
          sessionEnded(executionEvent.getSession());
          break;
        default:
          break;
      }
    } else if (event instanceof RepositoryEvent) {
      RepositoryEvent repositoryEvent = (RepositoryEvent) event;
      switch (repositoryEvent.getType()) {
        case ARTIFACT_RESOLVING:
        case METADATA_RESOLVING:
          start(getData(repositoryEvent.getSession()), repositoryEvent);
          break;
        case ARTIFACT_RESOLVED:
        case METADATA_RESOLVED:
          end(getData(repositoryEvent.getSession()), repositoryEvent);
          break;
        default:
          break;
      }
    }
  }

  private Data getData(RepositorySystemSession session) {
    // The key is the same for every call, so all events of one repository session share a single
    // Data instance created on first use.
    return (Data) session.getData().computeIfAbsent(getClass().getSimpleName() + ".data", () -> new Data());
  }

  private static final class Data {
    private final long start = System.currentTimeMillis();
    // event key -> started event
    private final Map<String, Event> running = new ConcurrentHashMap<>();
    private final Queue<Event> finished = new ConcurrentLinkedQueue<>();
    /**
     * Each thread gets a track number in the order it first reports an event: the first thread
     * gets 0, the next 1, and so on.
     */
    private final Map<Long, Integer> threadToTrackNum = new ConcurrentHashMap<>();
    private final Map<Integer, String> trackNames = new ConcurrentHashMap<>();
    private final AtomicInteger trackNum = new AtomicInteger(0);
  }

  /**
   * Retains the data required by the timeline.
   */
  static final class Event {
    /**
     * Gson skips transient fields, so threadId and resolver are left out of the timeline JSON; the
     * metrics file adds threadId explicitly.
     */
    final transient long threadId;
    transient boolean resolver;
    final int trackNum;
    final long start;
    long end;
    long duration;
    /**
     * A Boolean left null rather than false, so a succeeded or skipped execution has no failed
     * value.
     */
    Boolean failed;
    // project
    final String groupId;
    final String artifactId;
    // mojo
    final String mojoGroupId;
    final String mojoArtifactId;
    final String phase;
    final String goal;
    // mojo execution id or artifact key
    final String id;

    Event(long threadId, int trackNum, long start, String groupId, String artifactId,
        String mojoGroupId, String mojoArtifactId, String phase, String goal, String id) {
      this.threadId = threadId;
      this.trackNum = trackNum;
      this.start = start;
      this.groupId = groupId;
      this.artifactId = artifactId;
      this.mojoGroupId = mojoGroupId;
      this.mojoArtifactId = mojoArtifactId;
      this.phase = phase;
      this.goal = goal;
      this.id = id;
    }

    /**
     * Because the thread id is part of the key, an end event only closes a start reported on the
     * same thread, e.g.
     * "12|g:a:org.apache.maven.plugins:maven-compiler-plugin:compile:compile:default-compile".
     */
    String key() {
      return threadId + "|" + groupId + ":" + artifactId + ":" + mojoGroupId + ":" + mojoArtifactId
          + ":" + phase + ":" + goal + ":" + id;
    }
  }

  private void start(Data data, Object event) {
    Event e = newEvent(data, event);
    if (e != null) {
      data.running.put(e.key(), e);
    }
  }

  private void end(Data data, Object event) {
    Event e = newEvent(data, event);
    if (e == null) {
      return;
    }
    // An end with no matching start is dropped; the end time is the creation time of the end
    // event.
    Event started = data.running.remove(e.key());
    if (started != null) {
      started.end = e.start;
      started.duration = started.end - started.start;
      if (event instanceof ExecutionEvent
          && ((ExecutionEvent) event).getType() == ExecutionEvent.Type.MojoFailed) {
        started.failed = Boolean.TRUE;
      }
      data.finished.add(started);
    }
  }

  private Event newEvent(Data data, Object event) {
    long threadId = Thread.currentThread().getId();
    int track = data.threadToTrackNum.computeIfAbsent(threadId, k -> data.trackNum.getAndIncrement());
    // putIfAbsent keeps the first name seen for a track.
    data.trackNames.putIfAbsent(track, Thread.currentThread().getName());
    long now = System.currentTimeMillis();
    if (event instanceof ExecutionEvent) {
      MojoExecution mojo = ((ExecutionEvent) event).getMojoExecution();
      MavenProject project = ((ExecutionEvent) event).getProject();
      return new Event(threadId, track, now, project.getGroupId(), project.getArtifactId(),
          mojo.getGroupId(), mojo.getArtifactId(), mojo.getLifecyclePhase(), mojo.getGoal(),
          mojo.getExecutionId());
    } else {
      RepositoryEvent re = (RepositoryEvent) event;
      String groupId;
      String artifactId;
      String id;
      if (re.getArtifact() != null) {
        Artifact artifact = re.getArtifact();
        groupId = artifact.getGroupId();
        artifactId = artifact.getArtifactId();
        // For version 1.0, extension jar and classifier sources this gives "1.0:jar:sources"; an
        // empty classifier gives "1.0:jar".
        id = artifact.getVersion() + ":" + artifact.getExtension()
            + (artifact.getClassifier().isEmpty() ? "" : (":" + artifact.getClassifier()));
      } else if (re.getMetadata() != null) {
        Metadata metadata = re.getMetadata();
        groupId = metadata.getGroupId();
        artifactId = metadata.getArtifactId();
        id = metadata.getVersion() + ":" + metadata.getType();
      } else {
        // Events carrying neither artifact nor metadata yield null, which start and end ignore.
        return null;
      }
      // Resolver events sit under fixed project coordinates with phase and goal "resolve", while
      // the resolved item's coordinates fill the mojo fields, keeping them apart from real
      // projects.
      Event e = new Event(threadId, track, now, "org.apache.maven.resolver",
          "maven-resolver-api", groupId, artifactId, "resolve", "resolve", id);
      e.resolver = true;
      return e;
    }
  }

  private void sessionEnded(MavenSession session) throws IOException {
    Data data = getData(session.getRepositorySession());

    MavenProject top = session.getTopLevelProject();
    Path buildDirectory = null;
    // Prefers the top-level project's build directory and falls back to the execution root
    // directory.
    if (top != null && top.getBuild() != null && top.getBuild().getDirectory() != null) {
      buildDirectory = Paths.get(top.getBuild().getDirectory());
    } else if (session.getExecutionRootDirectory() != null) {
      buildDirectory = Paths.get(session.getExecutionRootDirectory());
    }
    if (buildDirectory == null) {
      LoggerFactory.getLogger(getClass()).warn(
          "Maven Timeline could not determine output directory; no output written");
      return;
    }

    // optional subdirectory for the output of this session
    RepositorySystemSession rss = session.getRepositorySession();
    // With a null default, no subdirectory is added unless the discriminator property is
    // configured.
    String discriminator = ConfigUtils.getString(rss, null, DISCRIMINATOR);
    if (discriminator != null) {
      buildDirectory = buildDirectory.resolve(discriminator);
    }

    // Snapshot of the finished events; executions still running at session end are not exported.
    List<Event> events = new ArrayList<>(data.finished);
    ProjectDependencyGraph graph = session.getProjectDependencyGraph();
    // Without a dependency graph or project list, the critical path is empty and no event is
    // marked critical.
    List<String> criticalPath =
        graph == null || session.getProjects() == null ? Collections.emptyList()
            : criticalPath(p -> graph.getUpstreamProjects(p, false), session.getProjects(), events);
    // The first configured key wins, the current name before the legacy one, else the default
    // name, resolved against the output directory.
    exportExecutionMetrics(data, events, criticalPath, buildDirectory.resolve(
        ConfigUtils.getString(rss, DEFAULT_METRICS_OUTPUT_FILE, METRICS_OUTPUT_FILE, METRICS_OUTPUT_FILE_LEGACY)));
    exportTimeline(buildDirectory.resolve(
        ConfigUtils.getString(rss, DEFAULT_TIMELINE_OUTPUT_FILE, TIMELINE_OUTPUT_FILE, TIMELINE_OUTPUT_FILE_LEGACY)),
        new Timeline(data.start, System.currentTimeMillis(),
            top != null ? top.getGroupId() : null, top != null ? top.getArtifactId() : null,
            new TreeMap<>(data.trackNames), criticalPath, events));
  }

  /**
   * Returns the last finished chain of projects by walking upstream "blocker" edges from the
   * project that finished last. A project's blocker is its upstream project that finished last.
   */
  static List<String> criticalPath(Function<MavenProject, List<MavenProject>> upstream,
      List<MavenProject> projects, List<Event> events) {
    // project end time from its last mojo execution
    Map<String, Long> moduleEnd = new HashMap<>();
    // Example: A ends at 100, B (depends on A) at 300, C (depends on A) at 250; the walk picks B,
    // then A from B's upstream list, then stops, giving [A, B].
    for (Event e : events) {
      // Resolver events are skipped so download times do not count as a project's end time.
      if (!e.resolver) {
        moduleEnd.merge(e.groupId + ":" + e.artifactId, e.end, Math::max);
      }
    }
    MavenProject current = lastFinished(projects, moduleEnd);
    LinkedList<String> path = new LinkedList<>();
    while (current != null) {
      path.addFirst(current.getGroupId() + ":" + current.getArtifactId());
      // Passing false asks the graph for direct upstream projects only; the loop stops once none
      // of them has a recorded end time.
      current = lastFinished(upstream.apply(current), moduleEnd);
    }
    return path;
  }

  private static MavenProject lastFinished(List<MavenProject> projects,
      Map<String, Long> moduleEnd) {
    MavenProject last = null;
    long lastEnd = Long.MIN_VALUE;
    for (MavenProject p : projects) {
      Long end = moduleEnd.get(p.getGroupId() + ":" + p.getArtifactId());
      // The strict comparison keeps the earlier project on equal end times, and projects without
      // mojo events are never chosen; an empty list returns null.
      if (end != null && end > lastEnd) {
        last = p;
        lastEnd = end;
      }
    }
    return last;
  }

  private void exportExecutionMetrics(Data data, List<Event> events, List<String> criticalPath,
      Path metrics) throws IOException {
    // Converted to a set for constant-time lookups in the loop below.
    Set<String> critical = new HashSet<>(criticalPath);
    List<Map<String, Object>> records = new ArrayList<>();
    for (Event e : events) {
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("groupId", e.groupId);
      r.put("artifactId", e.artifactId);
      r.put("mojoGroupId", e.mojoGroupId);
      r.put("mojoArtifactId", e.mojoArtifactId);
      r.put("phase", e.phase);
      r.put("goal", e.goal);
      r.put("id", e.id);
      r.put("threadId", e.threadId);
      // The thread name is looked up through the event's track number, which was assigned to its
      // thread.
      r.put("threadName", data.trackNames.get(e.trackNum));
      // Times are written in milliseconds since Data.start, unlike the timeline, which keeps
      // absolute times.
      r.put("start", e.start - data.start);
      r.put("end", e.end - data.start);
      r.put("failed", e.failed);
      // Only mojo events of projects on the critical path are marked; every other event gets null
      // rather than false.
      r.put("critical", e.resolver ? null
          : (critical.contains(e.groupId + ":" + e.artifactId) ? Boolean.TRUE : null));
      records.add(r);
    }
    Files.createDirectories(metrics.getParent());
    try (Writer writer = Files.newBufferedWriter(metrics)) {
      GSON.toJson(records, writer);
    }
  }

  private void exportTimeline(Path timelinePath, Timeline timeline) throws IOException {
    Files.createDirectories(timelinePath.getParent());
    String data = "window.timelineData = " + GSON.toJson(timeline) + ";";
    // Inlines the data script and stylesheet into the template so the HTML file opens without
    // companion files; a replacement only happens where the template holds exactly this tag text.
    String html = resource("timeline.html")
        .replace("<script src=\"maven-timeline.js\"></script>", "<script>\n" + data + "\n</script>")
        .replace("<link rel=\"stylesheet\" href=\"style.css\">",
            "<style>\n" + resource("style.css") + "</style>");
    // Each of these script tags is replaced by the content of the matching resource, in the same
    // way.
    for (String script : new String[] {"app.js", "database.js", "timeline.js"}) {
      html = html.replace("<script src=\"" + script + "\"></script>",
          "<script>\n" + resource(script) + "</script>");
    }
    try (Writer writer = Files.newBufferedWriter(timelinePath)) {
      writer.write(html);
    }
  }

  private static String resource(String name) throws IOException {
    // Resources are loaded from the classpath under /timeline/.
    try (InputStream in = TimelineListener.class.getResourceAsStream("/timeline/" + name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8 * 1024];
      int n;
      // Reads in 8 KiB chunks until read returns -1 at end of stream; the collected bytes are then
      // decoded as UTF-8.
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Full timeline document consumed by the embedded UI.
   */
  private static final class Timeline {
    private final long start;
    private final long end;
    private final String groupId;
    private final String artifactId;
    /**
     * Maps a track number to the name of the first thread seen on that track.
     */
    private final Map<Integer, String> tracks;
    private final List<String> criticalPath;
    /**
     * Event start and end here are absolute epoch milliseconds, while the timeline's own start and
     * end bound the session.
     */
    private final List<Event> events;

    Timeline(long start, long end, String groupId, String artifactId, Map<Integer, String> tracks,
        List<String> criticalPath, List<Event> events) {
      this.start = start;
      this.end = end;
      this.groupId = groupId;
      this.artifactId = artifactId;
      this.tracks = tracks;
      this.criticalPath = criticalPath;
      this.events = events;
    }
  }
}
